// Stand-in for the core SDK's credentials provider interface.
package com.aliyuncs.auth;

import com.aliyuncs.exceptions.ClientException;

public interface AlibabaCloudCredentialsProvider {
    BasicSessionCredentials getCredentials() throws ClientException;
}
