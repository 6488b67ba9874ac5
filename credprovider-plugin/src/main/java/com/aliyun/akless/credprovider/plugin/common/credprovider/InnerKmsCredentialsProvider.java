/*
 * Exposes an AK credential manager, keyed by the configured credential ARN, through the Alibaba
 * Cloud core SDK's AlibabaCloudCredentialsProvider interface. Each getCredentials call forwards
 * straight to the manager and returns its BasicSessionCredentials.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenAKCredentialManager;
import com.aliyuncs.auth.AlibabaCloudCredentialsProvider;
import com.aliyuncs.auth.BasicSessionCredentials;
import com.aliyuncs.exceptions.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerKmsCredentialsProvider implements AlibabaCloudCredentialsProvider {
    private IDTokenAKCredentialManager manager;
    private Logger log = LoggerFactory.getLogger(InnerKmsCredentialsProvider.class);

    public InnerKmsCredentialsProvider(CredentialProviderConfig config) throws Exception {
        // Keys the manager by the credential ARN, whereas BaseCredentialsProvider keys the same
        // manager type by the secret name; constructor exceptions propagate unwrapped.
        this.manager = new IDTokenAKCredentialManager(config.getCredentialArn());
    }

    @Override
    public BasicSessionCredentials getCredentials() throws ClientException {
      return this.manager.getCredentials();
    }
}
