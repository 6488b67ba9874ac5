// Stand-in for the credentials library's credential model, built through its Builder.
package com.aliyun.credentials.models;

/**
 * Unlike the credentials library's CredentialModel, this stub offers no getters for the key id,
 * secret, token or type it is built with.
 */
public class CredentialModel {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final String type;

    private CredentialModel(Builder builder) {
        this.accessKeyId = builder.accessKeyId;
        this.accessKeySecret = builder.accessKeySecret;
        this.securityToken = builder.securityToken;
        this.type = builder.type;
    }

    public static class Builder {
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        private String type;

        public Builder accessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
            return this;
        }

        public Builder accessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
            return this;
        }

        public Builder securityToken(String securityToken) {
            this.securityToken = securityToken;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public CredentialModel build() {
            return new CredentialModel(this);
        }
    }
}
