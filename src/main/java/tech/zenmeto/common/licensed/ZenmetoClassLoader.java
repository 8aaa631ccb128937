/*
 * Defines classes from encrypted resources, where each class has a JSON metadata file and an
 * encrypted body. Its decryption key is built from licensed keys fetched from the
 * ZenmetoLicenseManager. Every class it returns, whether found by the parent or decrypted, is
 * cached in loadedClasses under its name, so a name is loaded successfully only once. Classes
 * defined here have this loader as their defining loader. The classes they reference therefore
 * come back through loadClass and are decrypted too when the parent cannot find them.
 */
package tech.zenmeto.common.licensed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.internal.ClassKey;
import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.internal.util.FullyReader;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;
import tech.zenmeto.common.licensed.model.LicensedKey;

public class ZenmetoClassLoader extends ClassLoader {
    private final ZenmetoLicenseManager licenseManager;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ConcurrentHashMap<String, Class<?>> loadedClasses = new ConcurrentHashMap<>();
    /**
     * One ZenmetoUtil per maxVersion found in class metadata, shared across classes.
     */
    private final ConcurrentHashMap<Integer, ZenmetoUtil> cachedUtils = new ConcurrentHashMap<>();

    public ZenmetoClassLoader(ZenmetoLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public ZenmetoClassLoader(ZenmetoLicenseManager licenseManager, ClassLoader parent) {
        super(parent);
        this.licenseManager = licenseManager;
    }

    /**
     * Unlike loadClass, this never asks the parent, so the encrypted copy is used even if a class
     * of the same name exists on the parent's classpath; it shares the same lock and cache with
     * loadClass.
     */
    public Class<?> loadClassDirect(String name) throws LicenseException, ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = loadedClasses.get(name);
            if (c == null) {
                c = loadEncryptedClass(name);
                loadedClasses.put(name, c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = loadedClasses.get(name);
            if (c == null) {
                try {
                    ClassLoader parent = getParent();
                    if (parent != null) {
                        c = parent.loadClass(name);
                    }
                } catch (ClassNotFoundException ignore) {
                }
                if (c == null) {
                    c = loadEncryptedClass(name);
                }
                loadedClasses.put(name, c);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> loadEncryptedClass(String name) throws ClassNotFoundException {
        // For example "a.b.C" is read from "/_zenmeto_encrypted/a/b/C.class.meta" and
        // "/_zenmeto_encrypted/a/b/C.class.enc".
        String resourcePath = "/_zenmeto_encrypted/" + name.replaceAll("\\.", "/") + ".class";

        FullyReader metadataReader;
        LicensedClassMetadata licensedClassMetadata;
        // LicenseException is thrown in ZenmetoUtil without a throws clause, so it is unchecked
        // and escapes the IOException catch here, reaching the caller unwrapped.
        try (final InputStream inputStream = getClass().getResourceAsStream(resourcePath + ".meta")) {
            if (inputStream == null) {
                throw new LicenseException("zenmeto class not found in " + resourcePath);
            }
            metadataReader = new FullyReader();
            metadataReader.readFrom(inputStream);
            // The raw metadata bytes are kept in metadataReader because decrypt takes them as
            // well.
            licensedClassMetadata = objectMapper.readValue(metadataReader.toBytes(), LicensedClassMetadata.class);
        } catch (IOException e) {
            throw new ClassNotFoundException("metadata load failed", e);
        }

        ZenmetoUtil util = getUtil(licensedClassMetadata.getMaxVersion());

        final ArrayList<byte[]> keyPieces = new ArrayList<>();
        // Key pieces are gathered in keyCombination order, which matters because getClassKey
        // hashes them in sequence.
        for (LicensedClassMetadata.KeyPiece keyPiece : licensedClassMetadata.getKeyCombination()) {
            final LicensedKey licensedKey = licenseManager.getLicensedKey(keyPiece.getModule(), keyPiece.getKeyId(), licensedClassMetadata);
            if (licensedKey == null) {
                throw new LicenseException("non licensed module=" + keyPiece.getModule() + ", keyId=" + keyPiece.getKeyId());
            }
            // A key made for a different maxVersion sits on a different chain of version keys, so
            // it is rejected instead of yielding a wrong class key.
            if (licensedKey.getMaxVersion() != licensedClassMetadata.getMaxVersion()) {
                throw new LicenseException("maxVersion(key=" + licensedKey.getMaxVersion() + ", target=" + licensedClassMetadata.getMaxVersion() + ") is incorrect");
            }
            keyPieces.add(util.getVersionKeyFromLicensedKey(licensedKey, licensedClassMetadata.getVersion()));
        }

        final ClassKey classKey = ZenmetoUtil.getClassKey(licensedClassMetadata, keyPieces);

        try (final InputStream inputStream = getClass().getResourceAsStream(resourcePath + ".enc")) {
            if (inputStream == null) {
                throw new LicenseException("zenmeto class not found in " + resourcePath);
            }
            final FullyReader resourceReader = new FullyReader();
            resourceReader.readFrom(inputStream);

            // The IV and key come from the 44-byte hash in getClassKey; the metadata bytes are
            // passed alongside the encrypted body.
            byte[] plaintext = ZenmetoCryptoUtil.decrypt(classKey.getIv(), classKey.getKey(), resourceReader, metadataReader);
            return defineClass(name, plaintext, 0, plaintext.length);
        } catch (IOException e) {
            throw new ClassNotFoundException("load failed", e);
        }
    }

    /**
     * computeIfAbsent builds each ZenmetoUtil once per distinct maxVersion, even under concurrent
     * loads.
     */
    private ZenmetoUtil getUtil(int maxVersion) {
        return cachedUtils.computeIfAbsent(maxVersion, (key) -> new ZenmetoUtil(maxVersion));
    }
}
