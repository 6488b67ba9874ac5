package com.aliyun.akless.credprovider.plugin.core;

import lombok.Data;

/**
 * What a credential provider is built from: a locator (RAM role ARN, secret name or credential
 * ARN) and the values AklessEnv.initEnv takes. Absent values stay null.
 */
@Data
public class CredentialProviderConfig {
    private String ramRoleArn;
    private String secretName;
    private String credentialArn;
    private String regionId;
    private String appName;
    private String appGroup;
    private String appEnv;
    private String bootstrapToken;
    /**
     * Passed to AklessEnv.initEnv as it is. The other environment values turn null into "".
     */
    private String idToken;
}
