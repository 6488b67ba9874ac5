// Stand-in for the Tablestore client's plain credentials.
package com.alicloud.openservices.tablestore.core.auth;

public class DefaultCredentials implements ServiceCredentials {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public DefaultCredentials(String accessKeyId, String accessKeySecret, String securityToken) {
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
