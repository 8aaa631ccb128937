/*
 * Unchecked exception that carries a message and no cause.
 */
package tech.zenmeto.common.licensed.exception;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
