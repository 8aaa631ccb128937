/*
 * Keeps licensed keys in memory and hands out classes decrypted by its own ZenmetoClassLoader,
 * with one shared instance reachable through getSingleton. Callers register keys with
 * addLicensedKey. When the loader decrypts a class it calls back getLicensedKey for each key
 * piece, so keys must be added before the first load that needs them. Both loadClass overloads go
 * straight to loadClassDirect, which skips parent delegation.
 */
package tech.zenmeto.common.licensed;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;
import tech.zenmeto.common.licensed.model.LicensedKey;

public class DefaultZenmetoLicenseManager implements ZenmetoLicenseManager {
    private static final DefaultZenmetoLicenseManager INSTANCE = new DefaultZenmetoLicenseManager();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Keyed by module and key id joined with a hyphen, so it holds at most one key per pair; for
     * example "billing" and "k1" give "billing-k1".
     */
    private final ConcurrentHashMap<String, LicensedKey> licensedKeys = new ConcurrentHashMap<>();
    /**
     * Built with this manager so the loader can look up keys here; the one-argument constructor
     * leaves the loader's parent as the system class loader.
     */
    private final ZenmetoClassLoader zenmetoClassLoader = new ZenmetoClassLoader(this);

    public static ZenmetoClassLoader getClassLoader() {
        return INSTANCE.zenmetoClassLoader;
    }

    public static DefaultZenmetoLicenseManager getSingleton() {
        return INSTANCE;
    }

    @Override
    public <T> Class<T> loadClass(String name) throws LicenseException, ClassNotFoundException {
        return (Class<T>) zenmetoClassLoader.loadClassDirect(name);
    }

    @Override
    public <T> Class<? extends T> loadClass(Class<T> interfaceClass) throws LicenseException, ClassNotFoundException {
        // The interface must carry @TargetClass. If the named class cannot be found, reading
        // value() throws TypeNotPresentException, whose typeName still gives the name to load from
        // the encrypted resources.
        final TargetClass targetClass = interfaceClass.getAnnotation(TargetClass.class);
        String className;
        try {
            className = targetClass.value().getName();
        } catch (TypeNotPresentException e) {
            className = e.typeName();
        }
        return (Class<? extends T>) zenmetoClassLoader.loadClassDirect(className);
    }

    @Override
    public <T> T newInstance(String name) throws LicenseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        final Class<T> clazz = loadClass(name);
        // Needs a public no-argument constructor, because getConstructor does not see non-public
        // ones.
        return clazz.getConstructor().newInstance();
    }

    @Override
    public <T> T newInstance(Class<T> interfaceClass) throws LicenseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        final Class<? extends T> loadedClass = loadClass(interfaceClass);
        return loadedClass.getConstructor().newInstance();
    }

    @Nullable
    @Override
    public LicensedKey getLicensedKey(String module, String keyId, LicensedClassMetadata metadata) {
        return licensedKeys.get(licensedKeyToMapKey(module, keyId));
    }

    @Override
    public void addLicensedKey(LicensedKey licensedKey) {
        // compute makes the compare-and-replace atomic: with a stored versionLimit of 10, a new
        // key with 12 replaces it, while one with 10 or less is dropped.
        licensedKeys.compute(licensedKeyToMapKey(licensedKey), (key, existing) -> {
            if (existing == null) {
                return licensedKey;
            } else {
                if (licensedKey.getVersionLimit() > existing.getVersionLimit()) {
                    return licensedKey;
                } else {
                    return existing;
                }
            }
        });
    }

    String licensedKeyToMapKey(LicensedKey licensedKey) {
        return licensedKeyToMapKey(licensedKey.getModule(), licensedKey.getKeyId());
    }

    String licensedKeyToMapKey(String module, String keyId) {
        return module + "-" + keyId;
    }
}
