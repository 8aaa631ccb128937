/*
 * Returns raw key bytes for a module and key id pair.
 */
package tech.zenmeto.common.licensed;

@FunctionalInterface
public interface KeySupplier {
    byte[] getKey(String module, String keyId);
}
