/*
 * Immutable description of a licensed class: its module, version numbers, optional data, a salt
 * and a list of module/keyId pieces. Jackson builds it, and each KeyPiece, through Lombok builders
 * whose methods have no prefix, so JSON property names match builder method names. copyFrom seeds
 * a builder from an existing instance so that a changed copy can be built.
 */
package tech.zenmeto.common.licensed.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@JsonDeserialize(builder = LicensedClassMetadata.LicensedClassMetadataBuilder.class)
@ToString
public class LicensedClassMetadata {
    @JsonProperty("module")
    private final String module;

    @JsonProperty("maxVersion")
    private final int maxVersion;

    @JsonProperty("version")
    private final int version;

    /**
     * Stays null when the JSON has no data property.
     */
    @Nullable
    @JsonProperty("data")
    private final String data;

    @JsonProperty("salt")
    private final byte[] salt;

    @JsonProperty("keyCombination")
    private final List<KeyPiece> keyCombination;

    /**
     * Build 类
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class LicensedClassMetadataBuilder {
        // 为类中任意一个 field 添加 builder 方法
        // 为 builder 创建可以从当前对象拷贝内容的方法
        public LicensedClassMetadataBuilder copyFrom(LicensedClassMetadata input) {
            // Copies references only: the salt array and the keyCombination list are shared with
            // the source.
            this.module = input.module;
            this.maxVersion = input.maxVersion;
            this.version = input.version;
            this.data = input.data;
            this.salt = input.salt;
            this.keyCombination = input.keyCombination;
            return this;
        }
    }

    @Getter
    @JsonDeserialize(builder = KeyPiece.KeyPieceBuilder.class)
    public static class KeyPiece {
        @JsonProperty("module")
        public final String module;
        @JsonProperty("keyId")
        public final String keyId;

        @Builder
        public KeyPiece(String module, String keyId) {
            this.module = module;
            this.keyId = keyId;
        }

        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class KeyPieceBuilder {

        }
    }
}
