/*
 * Interface whose TargetClass annotation points at GreeterImpl, the class the tests deploy
 * encrypted.
 */
package tech.zenmeto.common.licensed.example;

import tech.zenmeto.common.licensed.TargetClass;

@TargetClass(GreeterImpl.class)
public interface Greeter {
    String greet(String name);
}
