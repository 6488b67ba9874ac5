// Stand-in for the OSS client's credentials interface.
package com.aliyun.oss.common.auth;

public interface Credentials {
    String getAccessKeyId();

    String getSecretAccessKey();

    String getSecurityToken();

    boolean useSecurityToken();
}
