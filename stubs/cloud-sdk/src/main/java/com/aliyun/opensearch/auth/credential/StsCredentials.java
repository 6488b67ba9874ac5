// Stand-in for the OpenSearch client's STS credentials.
package com.aliyun.opensearch.auth.credential;

public class StsCredentials implements Credentials {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public StsCredentials(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    @Override
    public String getSecurityToken() {
        return securityToken;
    }
}
