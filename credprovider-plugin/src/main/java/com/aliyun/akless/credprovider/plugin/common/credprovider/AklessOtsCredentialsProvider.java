/*
 * Adapts the shared credential manager to the Tablestore SDK's CredentialsProvider, returning the
 * manager's current credentials converted to ServiceCredentials on every call. The choice of
 * manager happens in BaseCredentialsProvider.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.alicloud.openservices.tablestore.core.auth.CredentialsProvider;
import com.alicloud.openservices.tablestore.core.auth.ServiceCredentials;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.CredentialsProviderType;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;

public class AklessOtsCredentialsProvider extends BaseCredentialsProvider implements CredentialsProvider {
    public AklessOtsCredentialsProvider(CredentialProviderConfig config) throws CredProviderException {
        // Passes the OTS provider type as the source value given to the manager.
        super(config, CredentialsProviderType.OtsCredentialsProvider.getValue());
    }


    @Override
    public ServiceCredentials getCredentials() {
        AklessCredentials credentials =  this.manager.getCredentials();
        // Returns null when the manager has nothing, the same contract as the OSS and SLS
        // providers.
        if(credentials == null){
            return null;
        }

        return credentials.getOtsCredentials();
    }

    @Override
    public void setCredentials(ServiceCredentials serviceCredentials) {
        // currently, it's unavailable.
    }
}
