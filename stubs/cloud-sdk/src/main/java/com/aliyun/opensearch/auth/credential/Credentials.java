// Stand-in for the OpenSearch client's credentials interface.
package com.aliyun.opensearch.auth.credential;

public interface Credentials {
    String getAccessKeyId();

    String getAccessKeySecret();

    String getSecurityToken();
}
