/*
 * Holds the detected environment in read-only fields. The two shorter constructors fill in the
 * values they omit and pass everything on to the all-fields constructor that Lombok generates.
 */
package com.aliyun.akless.idprovider.model;

import com.aliyun.akless.idprovider.utils.config.Config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The environment the application runs in, as the idp server or the trusted provider detects it.
 */
@Getter
@AllArgsConstructor
public class EnvConfig {
    /**
     * Lombok's ten-argument constructor takes the fields in this declaration order, so reordering
     * them would silently change which argument lands in which field.
     */
    private final String regionId;
    private final String networkType;
    private final String appName;
    private final String appGroup;
    private final String appEnv;
    private final String instanceId;
    private final String namespace;
    private final String bootstrapToken;
    private final String cloudType;
    private final String baseDomain;

    public EnvConfig(String regionId, String networkType, String appName, String appGroup, String appEnv,
                     String instanceId, String namespace, String cloudType, String baseDomain) {
        // Leaves the bootstrap token empty. Note that the full constructor expects the token
        // before cloudType.
        this(regionId, networkType, appName, appGroup, appEnv, instanceId, namespace, "", cloudType, baseDomain);
    }

    public EnvConfig(String regionId, String networkType, String appName, String appGroup, String appEnv,
                     String instanceId) {
        // Namespace, cloud type and base domain come from the Config defaults, then go through the
        // nine-argument form.
        this(regionId, networkType, appName, appGroup, appEnv, instanceId, Config.DEFAULT_ENV_NAMESPACE,
            Config.DEFAULT_CLOUD_TYPE, Config.DEFAULT_BASE_DOMAIN);
    }
}
