/*
 * Adapts the shared credential manager to the SLS log SDK's CredentialsProvider by converting the
 * manager's current AklessCredentials to SLS Credentials on each request; BaseCredentialsProvider
 * selects the manager.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.CredentialsProviderType;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.openservices.log.common.auth.Credentials;
import com.aliyun.openservices.log.common.auth.CredentialsProvider;

public class AklessSlsCredentialsProvider extends BaseCredentialsProvider implements CredentialsProvider {

    public AklessSlsCredentialsProvider(CredentialProviderConfig config) throws CredProviderException {
        super(config, CredentialsProviderType.SlsCredentials.getValue());
    }

    @Override
    public Credentials getCredentials() {
        AklessCredentials credentials = this.manager.getCredentials();
        // A null from the manager is passed through as null rather than thrown.
        if(credentials == null){
            return null;
        }

        return credentials.getSlsCredentials();
    }
}
