package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.daemon.IdpDaemonMonitor;
import com.aliyun.akless.idprovider.enums.TokenSignAlg;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.utils.JwtUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import lombok.NonNull;

/**
 * AKLess IDToken Provider 工厂类
 */
public class AklessIDTokenProviderFactory {

    /**
     * idp-agent init 工厂方法
     * 会做 endpoint invoke 和 daemon 拉起动作
     *
     * @return 正常情况下返回 EnvConfig，否则抛出 IdpException
     */
    public static EnvConfig initEnvConfig(IDProviderEnvConfig idProviderEnvConfig) throws IdpException {
        // 如果设置了 bootstrap token 则先解析该 token
        if (idProviderEnvConfig.getBootstrapToken() != null && !idProviderEnvConfig.getBootstrapToken().isEmpty()) {
            // The parse result is discarded. This call acts only as validation against appName, so
            // a bad non-empty token fails here, before the daemon is started.
            JwtUtil.parseEnvConfigFromToken(idProviderEnvConfig.getBootstrapToken(), idProviderEnvConfig.getAppName());
        }

        // Starts the monitor before the accessor call, matching the order used in
        // AklessCredentialProvider.
        IdpDaemonMonitor.keepMonitorAlive();
        return AccessorProxy.getAccessor().initEnvConfig(
            idProviderEnvConfig.getRegionId(),
            idProviderEnvConfig.getNamespace(),
            idProviderEnvConfig.getAppName(),
            idProviderEnvConfig.getAppGroup(),
            idProviderEnvConfig.getAppEnv(),
            idProviderEnvConfig.getBootstrapToken()
        );
    }

    /**
     * idp-agent init 工厂方法
     * 会做 endpoint invoke 和 daemon 拉起动作
     *
     * @return 正常情况下返回 EnvConfig，否则抛出 IdpException
     */
    public static EnvConfig initEnvConfig(@NonNull String regionId, @NonNull String appName,
                                              @NonNull String appGroup, @NonNull String appEnv, @NonNull String bootstrapToken) throws IdpException {
        // Uses the no-arg constructor and setters. Lombok @NonNull on the setters rejects null,
        // but empty strings pass through.
        IDProviderEnvConfig idProviderEnvConfig = new IDProviderEnvConfig();
        idProviderEnvConfig.setRegionId(regionId);
        idProviderEnvConfig.setNamespace(Config.DEFAULT_ENV_NAMESPACE); // 默认设置 namespace 为 aone
        idProviderEnvConfig.setAppName(appName);
        idProviderEnvConfig.setAppGroup(appGroup);
        idProviderEnvConfig.setAppEnv(appEnv);
        idProviderEnvConfig.setBootstrapToken(bootstrapToken);
        return initEnvConfig(idProviderEnvConfig);
    }

    /**
     * idp-agent init 工厂方法
     * 会做 endpoint invoke 和 daemon 拉起动作
     *
     * @return 正常情况下返回 EnvConfig，否则抛出 IdpException
     */
    public static EnvConfig initEnvConfig(@NonNull String regionId, @NonNull String appName,
                                              @NonNull String appGroup, @NonNull String appEnv) throws IdpException {
        // Passes an empty bootstrap token, which the null/empty check above treats as absent, so
        // no token parsing happens.
        return initEnvConfig(regionId, appName, appGroup, appEnv, "");
    }

    /**
     * idp-agent init 工厂方法
     * 会做 endpoint invoke 和 daemon 拉起动作
     *
     * @return 正常情况下返回 EnvConfig，否则抛出 IdpException
     */
    public static EnvConfig initEnvConfig(@NonNull String regionId, @NonNull String appName) throws IdpException {
        // Empty group and env are forwarded unchanged to the accessor.
        return initEnvConfig(regionId, appName, "", "");
    }

    // 仅指定应用名的 init 工厂方法
    public static EnvConfig initEnvConfig(@NonNull String appName) throws IdpException {
        // Empty region is forwarded unchanged to the accessor.
        return initEnvConfig("", appName);
    }

    /**
     * AKLess OIDC token provider (rsa 签章算法)
     *
     * @return IAklessIDTokenProvider
     */
    public static IAklessIDTokenProvider getRSAProvider() throws IdpException {
        // Both factory providers target the fixed service "aliyun-oidc-sts". Each call builds a
        // new instance, but the first fetch runs only once per distinct factor.
        return new AklessIDTokenProvider("aliyun-oidc-sts", TokenSignAlg.SIGN_ALG_RSA);
    }

    /**
     * AKLess OIDC token provider (hmac 签章算法)
     *
     * @return IAklessIDTokenProvider
     */
    public static IAklessIDTokenProvider getHMACProvider() throws IdpException {
        return new AklessIDTokenProvider("aliyun-oidc-sts", TokenSignAlg.SIGN_ALG_HMAC);
    }

}
