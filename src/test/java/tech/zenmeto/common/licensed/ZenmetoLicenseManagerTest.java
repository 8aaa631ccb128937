/*
 * Tests the customer side of loading. Classes are deployed encrypted into the test class path
 * under module "test" with one random master key per run. Each manager gets a key derived from
 * that master key up to a chosen version limit. ReportImpl and ReportFormat exist only encrypted,
 * while GreeterImpl keeps its plain class file too, so the tests show the manager's loader
 * decrypting classes rather than finding them on the class path.
 */
package tech.zenmeto.common.licensed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.zenmeto.common.licensed.example.Greeter;
import tech.zenmeto.common.licensed.example.LicensedExample;
import tech.zenmeto.common.licensed.exception.LicenseException;
import tech.zenmeto.common.licensed.fixture.Report;
import tech.zenmeto.common.licensed.internal.crypto.ZenmetoCryptoUtil;
import tech.zenmeto.common.licensed.model.LicensedKey;

class ZenmetoLicenseManagerTest {
    static final int MAX_VERSION = 100;
    static final byte[] MASTER_KEY = ZenmetoCryptoUtil.generateNonce(ZenmetoUtil.KEY_SIZE);
    static final String KEY_ID = ZenmetoUtil.keyIdFromMasterKey(MASTER_KEY);
    static final String GREETER = "tech.zenmeto.common.licensed.example.GreeterImpl";
    static final String REPORT = "tech.zenmeto.common.licensed.fixture.ReportImpl";
    static final String FORMAT = "tech.zenmeto.common.licensed.fixture.ReportFormat";

    /**
     * Every deployment uses the same master key and key id, so a manager from licensedUpTo can
     * open it whenever its limit reaches the deployed version.
     */
    static void deploy(String className, int version) throws Exception {
        LicensedExample.deploy(LicensedExample.classPathFolder(), className, "test", MAX_VERSION, version, KEY_ID, (module, keyId) -> MASTER_KEY);
    }

    static LicensedKey key(String module, String keyId, int maxVersion, int versionLimit, byte[] key) {
        return LicensedKey.builder().module(module).keyId(keyId).maxVersion(maxVersion).versionLimit(versionLimit).key(key).build();
    }

    static DefaultZenmetoLicenseManager licensedUpTo(int versionLimit) {
        return licensedUpTo(MAX_VERSION, versionLimit);
    }

    static DefaultZenmetoLicenseManager licensedUpTo(int maxVersion, int versionLimit) {
        DefaultZenmetoLicenseManager manager = new DefaultZenmetoLicenseManager();
        // The key is derived for this versionLimit under the given maxVersion; a maxVersion unlike
        // the deployed one is refused, as refusesWhatTheLicenceDoesNotCover shows.
        manager.addLicensedKey(key("test", KEY_ID, maxVersion, versionLimit, new ZenmetoUtil(maxVersion).deriveLicensedKey(MASTER_KEY, versionLimit)));
        return manager;
    }

    static Path encrypted(String className, String suffix) throws Exception {
        return LicensedExample.classPathFolder().resolve("_zenmeto_encrypted/" + className.replace('.', '/') + ".class" + suffix);
    }

    @BeforeAll
    static void deployReportOnlyEncrypted() throws Exception {
        deploy(REPORT, 3);
        deploy(FORMAT, 3);
        for (String className : new String[]{REPORT, FORMAT}) {
            // Deleting the plain class files leaves only the encrypted copies, so these two
            // classes can only be had through decryption.
            Files.delete(LicensedExample.classPathFolder().resolve(className.replace('.', '/') + ".class"));
        }
    }

    @BeforeEach
    void deployGreeter() throws Exception {
        // Redeploying before each test writes fresh .meta and .enc files from the plain
        // GreeterImpl class, undoing the tampering in refusesAChangedEncryptedClassOrMetadata
        // whatever the test order.
        deploy(GREETER, 3);
    }

    @Test
    void keepsTheKeyWithTheHigherVersionLimit() {
        ZenmetoLicenseManager manager = ZenmetoLicenseManager.getDefault();
        LicensedKey low = key("limits", "k", MAX_VERSION, 2, new byte[]{1});
        LicensedKey high = key("limits", "k", MAX_VERSION, 5, new byte[]{2});
        LicensedKey tie = key("limits", "k", MAX_VERSION, 5, new byte[]{3});
        manager.addLicensedKey(low);
        manager.addLicensedKey(high);
        manager.addLicensedKey(tie);
        manager.addLicensedKey(low);
        // Limits 2, then 5, then a tie at 5, then 2 again: neither the tie nor the lower limit
        // replaces the stored key, so the first key with limit 5 is returned; an unknown key id
        // gives null.
        assertSame(high, manager.getLicensedKey("limits", "k", null));
        assertNull(manager.getLicensedKey("limits", "other", null));
    }

    @Test
    void loadsTheEncryptedClassEvenWithAPlainCopyOnTheClassPath() throws Exception {
        DefaultZenmetoLicenseManager manager = licensedUpTo(3);
        Greeter greeter = manager.newInstance(GREETER);
        // newInstance and loadClass give the same Class object, defined by ZenmetoClassLoader and
        // not by the plain copy on the class path.
        assertSame(manager.loadClass(GREETER), greeter.getClass());
        assertEquals(ZenmetoClassLoader.class, greeter.getClass().getClassLoader().getClass());
        assertEquals("Hello, you, from a licensed class", greeter.greet("you"));
    }

    @Test
    void loadsTheTargetClassOfAnInterfaceWhosePlainClassIsAbsent() throws Exception {
        DefaultZenmetoLicenseManager manager = licensedUpTo(5);
        // Limit 5 covers deployed version 3; the interface resolves to ReportImpl, whose plain
        // class file was deleted.
        Class<? extends Report> reportClass = manager.loadClass(Report.class);
        assertEquals(REPORT, reportClass.getName());
        assertSame(reportClass, manager.newInstance(Report.class).getClass());
    }

    @Test
    void decryptsAClassThatALicensedClassUsesAfterAskingTheParent() throws Exception {
        DefaultZenmetoLicenseManager manager = licensedUpTo(5);
        Report report = manager.newInstance(Report.class);
        assertEquals("[licensed]", report.text());
        ClassLoader loader = report.getClass().getClassLoader();
        // ReportFormat has no plain copy, so the licensed loader defines it itself, while the
        // plain Greeter interface comes from the system class loader.
        assertSame(loader, loader.loadClass(FORMAT).getClassLoader());
        assertSame(ClassLoader.getSystemClassLoader(), loader.loadClass(Greeter.class.getName()).getClassLoader());
    }

    @Test
    void refusesWhatTheLicenceDoesNotCover() throws Exception {
        // In order: no key at all, a limit of 2 below deployed version 3, a class with no
        // encrypted copy, and a key issued for maxVersion 101 instead of 100.
        assertThrows(LicenseException.class, () -> new DefaultZenmetoLicenseManager().loadClass(GREETER));
        assertThrows(LicenseException.class, () -> licensedUpTo(2).loadClass(GREETER));
        assertThrows(LicenseException.class, () -> licensedUpTo(3).loadClass(Greeter.class.getName()));
        assertThrows(LicenseException.class, () -> licensedUpTo(MAX_VERSION + 1, 3).loadClass(GREETER));
    }

    @Test
    void refusesAChangedEncryptedClassOrMetadata() throws Exception {
        byte[] enc = Files.readAllBytes(encrypted(GREETER, ".enc"));
        enc[enc.length / 2] ^= 1;
        Files.write(encrypted(GREETER, ".enc"), enc);
        RuntimeException changedClass = assertThrows(RuntimeException.class, () -> licensedUpTo(3).loadClass(GREETER));
        assertEquals("Decryption failed", changedClass.getMessage());

        deploy(GREETER, 3);
        // A trailing space keeps the JSON readable, so the failure comes from the changed metadata
        // bytes used as additional data rather than from parsing.
        Files.write(encrypted(GREETER, ".meta"), " ".getBytes(), StandardOpenOption.APPEND);
        RuntimeException changedMetadata = assertThrows(RuntimeException.class, () -> licensedUpTo(3).loadClass(GREETER));
        assertEquals("Decryption failed", changedMetadata.getMessage());
    }
}
