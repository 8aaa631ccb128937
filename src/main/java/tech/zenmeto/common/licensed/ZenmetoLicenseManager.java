/*
 * Contract for loading and instantiating licensed classes and for storing the keys that unlock
 * them; getDefault hands back the shared DefaultZenmetoLicenseManager.
 */
package tech.zenmeto.common.licensed;

import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;

import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.model.LicensedClassMetadata;
import tech.zenmeto.common.licensed.model.LicensedKey;

public interface ZenmetoLicenseManager {
    /**
     * Returns the process-wide DefaultZenmetoLicenseManager.
     */
    static ZenmetoLicenseManager getDefault() {
        return DefaultZenmetoLicenseManager.getSingleton();
    }

    <T> Class<T> loadClass(String name) throws LicenseException, ClassNotFoundException;

    <T> Class<? extends T> loadClass(Class<T> interfaceClass) throws LicenseException, ClassNotFoundException;

    <T> T newInstance(String name) throws LicenseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException;

    <T> T newInstance(Class<T> interfaceClass) throws LicenseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException;

    /**
     * Returns null when no key is registered for the module and key id; ZenmetoClassLoader turns
     * that into a LicenseException.
     */
    @Nullable LicensedKey getLicensedKey(String module, String keyId, LicensedClassMetadata metadata);

    /**
     * In the default implementation, a key for an already stored module and key id replaces the
     * stored one only if its version limit is higher.
     */
    void addLicensedKey(LicensedKey licensedKey);
}
