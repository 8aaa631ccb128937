/*
 * Checks the vendor side of deployment. LicensedExample.deploy writes a metadata JSON file and an
 * encrypted class file, and the test reads both back. It rebuilds the class key from that metadata
 * and the master key, then decrypts the class back to its original bytes. A second test parses
 * hand-written metadata JSON that has no data property.
 */
package tech.zenmeto.common.licensed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.zenmeto.common.licensed.example.LicensedExample;
import tech.zenmeto.common.licensed.internal.ClassKey;
import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.internal.util.DataViewImpl;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;

class DeployTest {
    @Test
    void writesMetadataJsonAndTheClassEncryptedUnderItsClassKey() throws Exception {
        byte[] masterKey = ZenmetoCryptoUtil.generateNonce(ZenmetoUtil.KEY_SIZE);
        String keyId = ZenmetoUtil.keyIdFromMasterKey(masterKey);
        Path folder = LicensedExample.classPathFolder();
        // Deploys this test class itself under module "deploy" with maxVersion 20 and version 4;
        // the key supplier ignores its arguments and returns the fresh master key.
        LicensedExample.deploy(folder, DeployTest.class.getName(), "deploy", 20, 4, keyId, (module, id) -> masterKey);

        // The encrypted copy mirrors the package path under _zenmeto_encrypted, and the .meta and
        // .enc suffixes are appended after .class.
        Path encrypted = folder.resolve("_zenmeto_encrypted/tech/zenmeto/common/licensed/DeployTest.class");
        byte[] metadataBytes = Files.readAllBytes(Path.of(encrypted + ".meta"));
        LicensedClassMetadata metadata = new ObjectMapper().readValue(metadataBytes, LicensedClassMetadata.class);
        assertEquals("deploy", metadata.getModule());
        assertEquals(20, metadata.getMaxVersion());
        assertEquals(4, metadata.getVersion());
        assertEquals(16, metadata.getSalt().length);
        assertEquals(keyId, metadata.getKeyCombination().get(0).getKeyId());

        // Rebuilds the class key as deploy does: a single version key, for version 4 under
        // maxVersion 20, matching the one entry of the key combination.
        ClassKey classKey = ZenmetoUtil.getClassKey(metadata, List.of(new ZenmetoUtil(20).getVersionKeyForDeploy(masterKey, 4)));
        // The metadata bytes read from disk are passed as additional data, so decryption needs
        // exactly the bytes deploy wrote.
        byte[] plaintext = ZenmetoCryptoUtil.decrypt(classKey.getIv(), classKey.getKey(),
                new DataViewImpl(Files.readAllBytes(Path.of(encrypted + ".enc"))), new DataViewImpl(metadataBytes));
        assertArrayEquals(Files.readAllBytes(folder.resolve("tech/zenmeto/common/licensed/DeployTest.class")), plaintext);
    }

    @Test
    void readsMetadataJsonWithoutData() throws Exception {
        // The salt is given as a Base64 string that the mapper turns into a 16-byte array, and
        // getData stays null because the data property is absent.
        LicensedClassMetadata metadata = new ObjectMapper().readValue(
                "{\"module\":\"m\",\"maxVersion\":9,\"version\":2,\"salt\":\"AAAAAAAAAAAAAAAAAAAAAA==\","
                        + "\"keyCombination\":[{\"module\":\"m\",\"keyId\":\"k\"}]}", LicensedClassMetadata.class);
        assertNull(metadata.getData());
        assertEquals(16, metadata.getSalt().length);
        assertEquals("k", metadata.getKeyCombination().get(0).getKeyId());
    }
}
