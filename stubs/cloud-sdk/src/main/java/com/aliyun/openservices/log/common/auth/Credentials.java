// Stand-in for the log service client's credentials interface.
package com.aliyun.openservices.log.common.auth;

public interface Credentials {
    String getAccessKeyId();

    String getAccessKeySecret();

    String getSecurityToken();
}
