/*
 * Licensed implementation of Greeter; the tests check its fixed greeting after loading it from the
 * encrypted copy.
 */
package tech.zenmeto.common.licensed.example;

import tech.zenmeto.common.licensed.Licensed;

@Licensed(module = "example")
public class GreeterImpl implements Greeter {
    @Override
    public String greet(String name) {
        return "Hello, " + name + ", from a licensed class";
    }
}
