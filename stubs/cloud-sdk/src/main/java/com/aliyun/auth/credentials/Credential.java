// Stand-in for the v2 SDK auth module's credential, built through builder().
package com.aliyun.auth.credentials;

/**
 * Unlike the auth library's Credential, this stub offers no getters, so the values passed to the
 * builder cannot be read back.
 */
public class Credential {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    private Credential(Builder builder) {
        this.accessKeyId = builder.accessKeyId;
        this.accessKeySecret = builder.accessKeySecret;
        this.securityToken = builder.securityToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;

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

        public Credential build() {
            return new Credential(this);
        }
    }
}
