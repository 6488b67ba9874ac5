package com.aliyun.akless.credprovider.plugin.common.log;

/**
 * Who asked for credentials; its value is the source of the events a manager sends.
 */
public enum CredentialsProviderType {
    OssCredentialProvider,
    SlsCredentials,
    OtsCredentialsProvider,
    OpensearchCredentialsProvider,
    CredentialClient;

    /**
     * Events carry this name as their Source, so renaming a constant changes it.
     */
    public String getValue() {
        return name();
    }
}
