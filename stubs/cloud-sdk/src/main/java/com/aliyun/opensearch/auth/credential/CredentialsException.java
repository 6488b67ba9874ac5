// Stand-in for the OpenSearch client's credentials exception.
package com.aliyun.opensearch.auth.credential;

public class CredentialsException extends Exception {
    public CredentialsException(String message) {
        super(message);
    }
}
