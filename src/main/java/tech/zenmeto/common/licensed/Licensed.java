/*
 * Runtime-visible type annotation carrying a module name, which defaults to "default", plus
 * key-combination and data strings that default to empty.
 */
package tech.zenmeto.common.licensed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Licensed {
    String module() default "default";

    String keyCombination() default "";

    String data() default "";
}
