/*
 * Immutable holder that pairs an IV with a key, both read through generated getters.
 */
package tech.zenmeto.common.licensed.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ClassKey {
    private final byte[] iv;
    private final byte[] key;
}
