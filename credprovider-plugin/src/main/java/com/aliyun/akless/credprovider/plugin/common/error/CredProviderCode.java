/*
 * Lists the failures the credential provider reports, and gives each code a fixed English message.
 * CredProviderException turns a code into a code string and message text that callers can read.
 */
package com.aliyun.akless.credprovider.plugin.common.error;

/**
 * Error codes of the credential provider; getCode() is the constant's name.
 */
public enum CredProviderCode {
    ErrRegionIdInit("failed to work out the instance id of this host"),
    ErrNetworkEnvInit("failed to work out the network environment: no endpoint is reachable"),
    ErrEnvInit("failed to initialize the akless environment"),
    ErrEnvNotInit("the akless environment is not initialized: call AklessEnv.initEnv first"),
    ErrIdTokenGen("no ID token is available"),
    ErrInvalidRoleArn("invalid RAM role ARN"),
    ErrUnknownIssuer("the ID token's issuer matches no OIDC provider format"),
    ErrCredentialGen("failed to generate credentials");

    private final String message;

    CredProviderCode(String message) {
        this.message = message;
    }

    /**
     * The code string is the constant's own name, for example "ErrEnvInit", so renaming a constant
     * changes the code that callers see.
     */
    public String getCode() {
        return name();
    }

    public String getMessage() {
        return message;
    }
}
