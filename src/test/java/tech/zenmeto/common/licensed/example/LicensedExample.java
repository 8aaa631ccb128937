package tech.zenmeto.common.licensed.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import tech.zenmeto.common.licensed.KeySupplier;
import tech.zenmeto.common.licensed.Licensed;
import tech.zenmeto.common.licensed.ZenmetoLicenseManager;
import tech.zenmeto.common.licensed.ZenmetoUtil;
import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.internal.ClassKey;
import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;
import tech.zenmeto.common.licensed.model.LicensedKey;

/**
 * The library's example: the vendor deploys GreeterImpl encrypted, the customer registers a
 * licensed key and loads it through the Greeter interface.
 */
public class LicensedExample {
    public static void main(String[] args) throws Exception {
        final int maxVersion = 100;
        final byte[] masterKey = ZenmetoCryptoUtil.generateNonce(ZenmetoUtil.KEY_SIZE);
        final String keyId = ZenmetoUtil.keyIdFromMasterKey(masterKey);
        // Taken from the annotation so that the deployed metadata and the issued key name the same
        // module.
        final String module = GreeterImpl.class.getAnnotation(Licensed.class).module();

        // Vendor: encrypt version 3 of GreeterImpl into the class path folder of this example.
        deploy(classPathFolder(), GreeterImpl.class.getName(), module, maxVersion, 3, keyId, (m, id) -> masterKey);

        // Until a key is registered, newInstance throws LicenseException.
        final ZenmetoLicenseManager manager = ZenmetoLicenseManager.getDefault();
        try {
            manager.newInstance(Greeter.class);
        } catch (LicenseException e) {
            System.out.println("Without a key: refused, " + e.getMessage());
        }

        // Vendor issues a key licensed up to version 5; the customer registers it.
        manager.addLicensedKey(LicensedKey.builder()
                .module(module)
                .keyId(keyId)
                .maxVersion(maxVersion)
                .versionLimit(5)
                .key(new ZenmetoUtil(maxVersion).deriveLicensedKey(masterKey, 5))
                .build());
        // The same manager now holds a key with limit 5, which covers the deployed version 3.
        final Greeter greeter = manager.newInstance(Greeter.class);
        System.out.println(greeter.greet("customer"));
        System.out.println("Defined by " + greeter.getClass().getClassLoader());
    }

    /**
     * The folder on the class path that holds this example's compiled classes.
     */
    public static Path classPathFolder() throws Exception {
        // Only a directory location works here, because deploy resolves class files under this
        // path.
        return Path.of(LicensedExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Writes the metadata JSON and the encrypted class bytes of a compiled class in the folder to
     * _zenmeto_encrypted/<package path>/<Name>.class.meta and .class.enc beside it.
     */
    public static void deploy(Path folder, String className, String module, int maxVersion, int version,
                              String keyId, KeySupplier keySupplier) throws IOException {
        // A fresh 16-byte salt is drawn on every deploy.
        final LicensedClassMetadata metadata = LicensedClassMetadata.builder()
                .module(module)
                .maxVersion(maxVersion)
                .version(version)
                .salt(ZenmetoCryptoUtil.generateNonce(16))
                .keyCombination(List.of(LicensedClassMetadata.KeyPiece.builder().module(module).keyId(keyId).build()))
                .build();
        // These exact bytes go into .meta and serve as AAD, so the loader must authenticate the
        // file's bytes as written.
        final byte[] metadataBytes = new ObjectMapper().writeValueAsBytes(metadata);
        final byte[] versionKey = new ZenmetoUtil(maxVersion).getVersionKeyForDeploy(keySupplier.getKey(module, keyId), version);
        final ClassKey classKey = ZenmetoUtil.getClassKey(metadata, List.of(versionKey));

        final String classFile = className.replace('.', '/') + ".class";
        // The plain class file must still be present; this throws once it has been deleted.
        final byte[] classBytes = Files.readAllBytes(folder.resolve(classFile));
        final Path encrypted = folder.resolve("_zenmeto_encrypted").resolve(classFile);
        Files.createDirectories(encrypted.getParent());
        Files.write(Path.of(encrypted + ".meta"), metadataBytes);
        Files.write(Path.of(encrypted + ".enc"), ZenmetoCryptoUtil.encrypt(classKey.getIv(), classKey.getKey(), classBytes, metadataBytes));
    }
}
