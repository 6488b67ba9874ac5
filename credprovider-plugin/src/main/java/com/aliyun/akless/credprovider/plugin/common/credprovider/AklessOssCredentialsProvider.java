/*
 * Adapts the shared credential manager to the OSS SDK's CredentialsProvider, converting the
 * manager's current AklessCredentials into OSS DefaultCredentials on every getCredentials call.
 * BaseCredentialsProvider chooses and probes the manager at construction.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.CredentialsProviderType;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.oss.common.auth.Credentials;
import com.aliyun.oss.common.auth.CredentialsProvider;
import com.aliyun.oss.common.auth.DefaultCredentials;

public class AklessOssCredentialsProvider extends BaseCredentialsProvider implements CredentialsProvider {

    public AklessOssCredentialsProvider(CredentialProviderConfig config) throws CredProviderException {
        super(config, CredentialsProviderType.OssCredentialProvider.getValue());
    }

    @Override
    public void setCredentials(Credentials cred) {}

    @Override
    public DefaultCredentials getCredentials() {
        AklessCredentials credentials =  this.manager.getCredentials();
        // When the manager has no credentials this returns null rather than throwing, so OSS
        // callers must handle a null result.
        if(credentials == null){
            return null;
        }

        return credentials.getOssDefaultCredentials();
    }
}
