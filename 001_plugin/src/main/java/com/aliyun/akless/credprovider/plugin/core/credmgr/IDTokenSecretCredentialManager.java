package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

/**
 * A raw secret kept in Inner KMS under a credential ARN, read with an ID token on first use.
 * Raw-secret credentials always report needsRefresh, so the secret is kept once read.
 */
public class IDTokenSecretCredentialManager extends IDTokenCredentialManager {
    private final String secretId;

    public IDTokenSecretCredentialManager(String credentialArn) {
        this.secretId = secretId(credentialArn);
    }

    @Override
    public synchronized AklessCredentials getCredentials() {
        return credentials != null ? credentials : super.getCredentials();
    }

    @Override
    protected AklessCredentials fetchCredentials() throws Exception {
        return AklessCredentials.fromRawSecret(readSecret(secretId));
    }
}
