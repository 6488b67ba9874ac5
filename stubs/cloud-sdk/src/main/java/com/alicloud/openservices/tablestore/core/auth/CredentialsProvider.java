// Stand-in for the Tablestore client's credentials provider interface.
package com.alicloud.openservices.tablestore.core.auth;

public interface CredentialsProvider {
    void setCredentials(ServiceCredentials credentials);

    ServiceCredentials getCredentials();
}
