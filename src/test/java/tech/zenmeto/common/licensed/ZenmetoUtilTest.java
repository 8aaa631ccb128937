/*
 * Checks key id issuing, and that a licensed key derived for limit 7 reproduces each deploy
 * version key up to 7 and is refused beyond it.
 */
package tech.zenmeto.common.licensed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.model.LicensedKey;

class ZenmetoUtilTest {
    @Test
    void issuesAKeyIdAndALicensedKeyThatHashesDownToEachDeployKeyUpToItsLimit() {
        byte[] masterKey = ZenmetoCryptoUtil.generateNonce(ZenmetoUtil.KEY_SIZE);
        String keyId = ZenmetoUtil.keyIdFromMasterKey(masterKey);
        // The key id is 43 characters from the URL-safe Base64 alphabet, depends only on the
        // master key's bytes, as the clone shows, and differs for another random key.
        assertTrue(keyId.matches("[A-Za-z0-9_-]{43}"), keyId);
        assertEquals(keyId, ZenmetoUtil.keyIdFromMasterKey(masterKey.clone()));
        assertNotEquals(keyId, ZenmetoUtil.keyIdFromMasterKey(ZenmetoCryptoUtil.generateNonce(ZenmetoUtil.KEY_SIZE)));

        ZenmetoUtil util = new ZenmetoUtil(10);
        LicensedKey licensedKey = LicensedKey.builder().module("m").keyId(keyId).maxVersion(10).versionLimit(7)
                .key(util.deriveLicensedKey(masterKey, 7)).build();
        for (int version : new int[]{1, 5, 7}) {
            assertArrayEquals(util.getVersionKeyForDeploy(masterKey, version), util.getVersionKeyFromLicensedKey(licensedKey, version));
        }
        // Version 8 is above versionLimit 7, so no version key is recovered and a LicenseException
        // is thrown.
        assertThrows(LicenseException.class, () -> util.getVersionKeyFromLicensedKey(licensedKey, 8));
    }
}
