/*
 * Byte array whose valid content is only its first getLength bytes.
 */
package tech.zenmeto.common.licensed.internal.util;

public interface DataView {
    public byte[] getBuffer();

    public int getLength();

    public byte[] toBytes();
}
