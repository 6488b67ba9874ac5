/*
 * Adapts the shared credential manager to the OpenSearch SDK's CredentialsProvider: each
 * getCredentials call asks the manager for its current AklessCredentials and converts them to the
 * OpenSearch form. BaseCredentialsProvider chooses and probes the manager when the provider is
 * built.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.CredentialsProviderType;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.opensearch.auth.credential.Credentials;
import com.aliyun.opensearch.auth.credential.CredentialsException;
import com.aliyun.opensearch.auth.credential.provider.CredentialsProvider;

public class AklessOpensearchCredentialsProvider extends BaseCredentialsProvider implements CredentialsProvider {

    public AklessOpensearchCredentialsProvider(CredentialProviderConfig config) throws CredProviderException {
        // Passes the OpenSearch provider type as the source value given to the chosen manager.
        super(config, CredentialsProviderType.OpensearchCredentialsProvider.getValue());
    }

    @Override
    public Credentials getCredentials() throws CredentialsException {
        AklessCredentials credentials =  this.manager.getCredentials();
        // Unlike the OSS, OTS and SLS providers, missing credentials raise an exception carrying
        // the credential-generation error code instead of returning null.
        if(credentials == null){
            throw new CredentialsException(CredProviderCode.ErrCredentialGen.getCode());
        }
        return credentials.getOpensearchCredentials();
    }
}
