// Stand-in for the core SDK's session credentials (access key, secret, optional token).
package com.aliyuncs.auth;

public class BasicSessionCredentials {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String sessionToken;

    public BasicSessionCredentials(String accessKeyId, String accessKeySecret, String sessionToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.sessionToken = sessionToken;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
