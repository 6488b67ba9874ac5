// Stand-in for the OpenSearch client's credentials provider interface.
package com.aliyun.opensearch.auth.credential.provider;

import com.aliyun.opensearch.auth.credential.Credentials;
import com.aliyun.opensearch.auth.credential.CredentialsException;

public interface CredentialsProvider {
    Credentials getCredentials() throws CredentialsException;
}
