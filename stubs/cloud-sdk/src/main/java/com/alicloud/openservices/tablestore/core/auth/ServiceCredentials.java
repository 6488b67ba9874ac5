// Stand-in for the Tablestore client's credentials interface.
package com.alicloud.openservices.tablestore.core.auth;

public interface ServiceCredentials {
    String getAccessKeyId();

    String getAccessKeySecret();

    String getSecurityToken();
}
