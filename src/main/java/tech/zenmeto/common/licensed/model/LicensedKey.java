/*
 * Immutable key record with generated getters. maxVersion falls back to 5000 when the builder
 * leaves it unset.
 */
package tech.zenmeto.common.licensed.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LicensedKey {
    @Builder.Default
    private final int maxVersion = 5000;
    private final String module;
    private final int versionLimit;
    private final String keyId;
    private final byte[] key;
}
