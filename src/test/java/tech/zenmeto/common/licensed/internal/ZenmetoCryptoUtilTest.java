/*
 * Tests ZenmetoCryptoUtil's limits: keys must be 32 bytes and ciphertexts at least as long as the
 * 16-byte tag. Decryption must also take a long ciphertext from a FullyReader and additional data
 * from a partial DataViewImpl.
 */
package tech.zenmeto.common.licensed.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.internal.util.DataViewImpl;
import tech.zenmeto.common.licensed.internal.util.FullyReader;

class ZenmetoCryptoUtilTest {
    @Test
    void refusesAKeyThatIsNot32BytesAndACiphertextShorterThanTheTag() {
        byte[] iv = new byte[12];
        byte[] key = new byte[32];
        // A 16-byte key is refused by both encrypt and decrypt as a RuntimeException; for encrypt
        // its cause is an IllegalArgumentException.
        RuntimeException shortKey = assertThrows(RuntimeException.class, () -> ZenmetoCryptoUtil.encrypt(iv, new byte[16], new byte[4], null));
        assertInstanceOf(IllegalArgumentException.class, shortKey.getCause());
        assertThrows(RuntimeException.class, () -> ZenmetoCryptoUtil.decrypt(iv, new byte[16], new DataViewImpl(new byte[32]), null));

        // An empty plaintext encrypts to the tag alone, 16 bytes, so a view of its first 15 bytes
        // is too short to hold a tag.
        byte[] ciphertext = ZenmetoCryptoUtil.encrypt(iv, key, new byte[0], null);
        assertEquals(16, ciphertext.length);
        RuntimeException shortCiphertext = assertThrows(RuntimeException.class, () -> ZenmetoCryptoUtil.decrypt(iv, key, new DataViewImpl(ciphertext, 15), null));
        assertInstanceOf(IllegalArgumentException.class, shortCiphertext.getCause());
    }

    @Test
    void decryptsACiphertextReadByFullyReaderBeyondItsFirstBuffer() throws Exception {
        byte[] iv = new byte[12];
        byte[] key = ZenmetoCryptoUtil.generateNonce(32);
        byte[] plaintext = ZenmetoCryptoUtil.generateNonce(5000);
        byte[] aad = {1, 2, 3};
        FullyReader reader = new FullyReader();
        reader.readFrom(new ByteArrayInputStream(ZenmetoCryptoUtil.encrypt(iv, key, plaintext, aad)));
        // 5000 plaintext bytes plus the 16-byte tag give 5016.
        assertEquals(5016, reader.getLength());
        // Only the first three of the four bytes are viewed, matching the {1, 2, 3} used to
        // encrypt, so decrypt must honour the view's length.
        assertArrayEquals(plaintext, ZenmetoCryptoUtil.decrypt(iv, key, reader, new DataViewImpl(new byte[]{1, 2, 3, 4}, 3)));
    }
}
