package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

/**
 * A raw secret kept in Inner KMS under a credential ARN, read with an ID token. Raw-secret
 * credentials always report needsRefresh, so each getCredentials reads the secret again.
 */
public class IDTokenSecretCredentialManager extends IDTokenCredentialManager {
    private final String secretId;

    public IDTokenSecretCredentialManager(String credentialArn) {
        this.secretId = secretId(credentialArn);
    }

    @Override
    protected AklessCredentials fetchCredentials() throws Exception {
        // One Inner KMS read per getCredentials call, since the credentials always need a refresh.
        return AklessCredentials.fromRawSecret(readSecret(secretId));
    }
}
