/*
 * Initialises AklessEnv from the config before building the client, because the client's managers
 * check that the environment is set before each fetch. A failed initialisation throws
 * CredProviderException with ErrEnvInit.
 */
package com.aliyun.akless.credprovider.plugin.core;

import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialClient;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenCredentialManager;

/**
 * Builds credential clients; the environment is initialised from the config first.
 */
public class AklessCredProviderFactory {

    public static AklessCredentialClient getCredentialClient(CredentialProviderConfig config) throws CredProviderException {
        IDTokenCredentialManager.initEnv(config);
        return new AklessCredentialClient(config);
    }
}
