/*
 * DataView over an array that is stored without copying; toBytes copies just the first len bytes.
 */
package tech.zenmeto.common.licensed.internal.util;

import java.util.Arrays;

public class DataViewImpl implements DataView {
    private final byte[] buf;
    private final int len;

    public DataViewImpl(byte[] buf) {
        this.buf = buf;
        this.len = buf.length;
    }

    /**
     * len may be shorter than buf, marking only a prefix as content.
     */
    public DataViewImpl(byte[] buf, int len) {
        this.buf = buf;
        this.len = len;
    }

    @Override
    public byte[] getBuffer() {
        return buf;
    }

    @Override
    public int getLength() {
        return len;
    }

    @Override
    public byte[] toBytes() {
        return Arrays.copyOf(buf, len);
    }
}
