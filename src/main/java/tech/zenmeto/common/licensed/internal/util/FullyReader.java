/*
 * Reads an InputStream to its end into a growing array and exposes it as a DataView. The array has
 * spare room past getLength.
 */
package tech.zenmeto.common.licensed.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FullyReader implements DataView {
    byte[] buf = new byte[1024];
    int len = 0;

    public FullyReader() {
    }

    public void readFrom(InputStream inputStream) throws IOException {
        while (true) {
            int n = inputStream.read(buf, len, buf.length - len);
            if (n <= 0) {
                break;
            }
            len += n;
            // Growing after every read keeps the next request above zero bytes, so the loop stops
            // only when read returns 0 or -1.
            byte[] newBuf = new byte[buf.length + getIncreaseSize()];
            System.arraycopy(buf, 0, newBuf, 0, len);
            buf = newBuf;
        }
    }

    /**
     * Adds half the size, clamped to 1024..131072: 4096 grows to 6144.
     */
    int getIncreaseSize() {
        int n = buf.length / 2;
        if (n < 1024) {
            return 1024;
        }
        if (n > 128 * 1024) {
            return 128 * 1024;
        }
        return n;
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
