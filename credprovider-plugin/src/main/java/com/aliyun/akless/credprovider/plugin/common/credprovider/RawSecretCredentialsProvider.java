/*
 * Exposes a secret-backed credential manager, keyed by the configured credential ARN, as an
 * AlibabaCloudCredentialsProvider for the core SDK; getCredentials forwards to the manager
 * unchanged.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenSecretCredentialManager;
import com.aliyuncs.auth.AlibabaCloudCredentialsProvider;
import com.aliyuncs.exceptions.ClientException;

public class RawSecretCredentialsProvider implements AlibabaCloudCredentialsProvider {
    private IDTokenSecretCredentialManager manager;

    public RawSecretCredentialsProvider(CredentialProviderConfig config) throws Exception {
        this.manager = new IDTokenSecretCredentialManager(config.getCredentialArn());
    }

    @Override
    public AklessCredentials getCredentials() throws ClientException {
      return this.manager.getCredentials();
    }
}
