package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.CredentialsProviderType;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.credmgr.CredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenAKCredentialManager;

import org.apache.commons.lang3.StringUtils;

/**
 * A credential client for hosts with no SDK type of their own. A config with a role ARN or a
 * secret name takes BaseCredentialsProvider's manager; one with only a credential ARN reads the
 * access key under that ARN.
 */
public class AklessCredentialClient {
    /**
     * Set once; every getCredential call goes to this manager.
     */
    private final CredentialManager manager;

    public AklessCredentialClient(CredentialProviderConfig config) throws CredProviderException {
        if (StringUtils.isBlank(config.getRamRoleArn()) && StringUtils.isBlank(config.getSecretName())) {
            // The credential ARN is passed as given, even when blank.
            this.manager = new IDTokenAKCredentialManager(config.getCredentialArn());
        } else {
            // Only the provider's manager is kept, and events from it carry the CredentialClient
            // source.
            this.manager = new BaseCredentialsProvider(config, CredentialsProviderType.CredentialClient.getValue()).manager;
        }
    }

    /** The current credentials, or null when they cannot be had. */
    public AklessCredentials getCredential() {
        return manager.getCredentials();
    }
}
