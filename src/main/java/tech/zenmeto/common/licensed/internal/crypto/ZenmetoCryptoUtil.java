/*
 * AES-256-GCM helpers with a 128-bit tag. encrypt takes plain arrays and returns the ciphertext
 * with the tag after it. decrypt reads DataView inputs from offset zero and checks that tag, so it
 * reverses encrypt when the iv, key and aad match. Every failure, including bad arguments, is
 * rethrown as a RuntimeException wrapping the cause. generateNonce draws from one shared
 * SecureRandom.
 */
package tech.zenmeto.common.licensed.internal.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import tech.zenmeto.common.licensed.internal.util.DataView;

public class ZenmetoCryptoUtil {
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Tag size in bytes, matching the 128 bits given to AEADParameters. decrypt rejects shorter
     * input because it cannot hold a tag.
     */
    private static final int GCM_TAG_LENGTH = 16;
    private static final int KEY_LENGTH = 32;

    /**
     * 生成随机数
     */
    public static byte[] generateNonce(int length) {
        byte[] output = new byte[length];
        secureRandom.nextBytes(output);
        return output;
    }

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] iv, byte[] key, byte[] plaintext, byte[] aad) {
        try {
            if (key == null || plaintext == null || key.length != KEY_LENGTH) {
                throw new IllegalArgumentException("Invalid key or plaintext");
            }
            GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
            // The aad is bound here at init, while decrypt feeds it through processAADBytes; both
            // ways authenticate the same bytes.
            CipherParameters params = new AEADParameters(new KeyParameter(key), 128, iv, aad);
            cipher.init(true, params);
            // The output holds the ciphertext plus the 16-byte tag, so 100 plaintext bytes give
            // 116 bytes. doFinal writes the tag after processBytes' part.
            byte[] output = new byte[cipher.getOutputSize(plaintext.length)];
            int processLen = cipher.processBytes(plaintext, 0, plaintext.length, output, 0);
            cipher.doFinal(output, processLen);
            return output;
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * 解密
     */
    public static byte[] decrypt(byte[] iv, byte[] key, DataView ciphertext, DataView aad) {
        try {
            if (key == null || ciphertext == null || key.length != KEY_LENGTH || ciphertext.getLength() < GCM_TAG_LENGTH) {
                throw new IllegalArgumentException("Invalid key or ciphertext");
            }
            GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
            CipherParameters params = new AEADParameters(new KeyParameter(key), 128, iv);
            cipher.init(false, params);
            // The size excludes the tag, so 116 input bytes give 100 plaintext bytes.
            byte[] output = new byte[cipher.getOutputSize(ciphertext.getLength())];
            if (aad != null) {
                cipher.processAADBytes(aad.getBuffer(), 0, aad.getLength());
            }
            int processLen = cipher.processBytes(ciphertext.getBuffer(), 0, ciphertext.getLength(), output, 0);
            // doFinal verifies the tag; a wrong key, iv or aad, or altered data, makes it throw.
            cipher.doFinal(output, processLen);
            return output;
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed", e);
        }
    }

}
