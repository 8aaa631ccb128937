/*
 * Derives per-version keys as a Blake2b hash chain from a master key, so a key licensed up to one
 * version reaches every lower version but not a higher one. The key for version v is the master
 * hashed maxVersion - v + 1 times. A licensed key with limit L is the master hashed maxVersion - L
 * + 1 times, and hashing it L - v more times gives that same value. It also mixes version keys
 * into one class key and IV, and derives key ids.
 */
package tech.zenmeto.common.licensed;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.internal.ClassKey;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;
import tech.zenmeto.common.licensed.model.LicensedKey;

public class ZenmetoUtil {
    public static final int KEY_SIZE = 32;
    private final int maxVersion;

    public ZenmetoUtil() {
        this(50000);
    }

    public ZenmetoUtil(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    /**
     * Derives the licensed key for the given version limit from the master key.
     */
    public byte[] deriveLicensedKey(byte[] masterKey, int versionLimit) {
        // With maxVersion 50000 and versionLimit 10, this hashes 49991 times.
        final int iteration = maxVersion - versionLimit + 1;
        return deriveWithLoop(masterKey, iteration);
    }

    /**
     * Derives the key of the given version directly from the master key.
     */
    public byte[] getVersionKeyForDeploy(byte[] masterKey, int version) {
        final int iteration = maxVersion - version + 1;
        return deriveWithLoop(masterKey, iteration);
    }

    /**
     * Derives the key of the given version from a licensed key; fails if the version is beyond the license limit.
     */
    public byte[] getVersionKeyFromLicensedKey(LicensedKey licensedKey, int targetVersion) {
        // Example: limit 10 and target 7 give 3 more rounds, reaching 49994 rounds in total, the
        // same as getVersionKeyForDeploy for version 7.
        final int iteration = licensedKey.getVersionLimit() - targetVersion;
        if (iteration < 0) {
            throw new LicenseException("licensed max version is " + licensedKey.getVersionLimit() + " but target version is " + targetVersion);
        }
        return deriveWithLoop(licensedKey.getKey(), iteration);
    }

    public static ClassKey getClassKey(LicensedClassMetadata metadata, List<byte[]> keys) {
        if (metadata.getKeyCombination().size() != keys.size()) {
            throw new IllegalArgumentException("invalid argument");
        }

        // 44 bytes: the first 12 become the IV and the remaining 32 become the key.
        byte[] output = new byte[KEY_SIZE + 12];
        // Salting with the metadata salt makes the same key pieces yield a different class key for
        // each salt.
        Blake2bDigest digest = new Blake2bDigest(null, output.length, metadata.getSalt(), null);
        for (byte[] key : keys) {
            digest.update(key, 0, key.length);
        }
        digest.doFinal(output, 0);

        return new ClassKey(Arrays.copyOfRange(output, 0, 12), Arrays.copyOfRange(output, 12, 12 + KEY_SIZE));
    }

    public static String keyIdFromMasterKey(byte[] masterKey) {
        byte[] salt = "KEY_ID".getBytes();
        SHA256Digest digest = new SHA256Digest();
        digest.update(salt, 0, salt.length);
        digest.update(masterKey, 0, masterKey.length);
        digest.update(salt, 0, salt.length);
        byte[] output = new byte[digest.getDigestSize()];
        digest.doFinal(output, 0);
        // 32 digest bytes encode to 44 Base64 characters ending in one '=', which is stripped,
        // leaving 43.
        return Base64.getUrlEncoder().encodeToString(output).replaceAll("=", "");
    }

    private byte[] deriveWithLoop(byte[] input, int iteration) {
        byte[] output = new byte[KEY_SIZE];
        // Zero rounds returns the input copied into a fresh 32-byte array, which requires the
        // input to be at most 32 bytes.
        if (iteration == 0) {
            System.arraycopy(input, 0, output, 0, input.length);
            return output;
        }

        for (int i = 0; i < iteration; i++) {
            // Each round hashes the previous round's output into a 256-bit digest, overwriting
            // output in place.
            Blake2bDigest digest = new Blake2bDigest(output.length * 8);
            if (i == 0) {
                digest.update(input, 0, input.length);
            } else {
                digest.update(output, 0, output.length);
            }
            digest.doFinal(output, 0);
        }

        return output;
    }
}
