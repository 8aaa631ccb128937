/*
 * Runtime-visible type annotation placed on an interface to name its implementing class, which
 * DefaultZenmetoLicenseManager.loadClass(Class) then loads through the decrypting loader.
 */
package tech.zenmeto.common.licensed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TargetClass {

    Class<?> value();
}
