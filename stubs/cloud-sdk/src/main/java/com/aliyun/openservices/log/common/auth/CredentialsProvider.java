// Stand-in for the log service client's credentials provider interface.
package com.aliyun.openservices.log.common.auth;

public interface CredentialsProvider {
    Credentials getCredentials();
}
