// Stand-in for the OSS client's credentials provider interface.
package com.aliyun.oss.common.auth;

public interface CredentialsProvider {
    void setCredentials(Credentials creds);

    Credentials getCredentials();
}
