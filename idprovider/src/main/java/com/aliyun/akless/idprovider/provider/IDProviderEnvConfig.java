/*
 * Mutable holder for the settings that the factory's initEnvConfig reads. Region, app name, group
 * and environment carry Lombok @NonNull, while namespace and bootstrap token may be null.
 */
package com.aliyun.akless.idprovider.provider;

import lombok.NonNull;

public class IDProviderEnvConfig {
    @NonNull
    private String regionId;

    @NonNull
    private String appName;

    @NonNull
    private String appGroup;

    @NonNull
    private String appEnv;

    private String namespace;

    private String bootstrapToken;

    public @NonNull String getRegionId() {
        return regionId;
    }

    public @NonNull String getAppName() {
        return appName;
    }

    public @NonNull String getAppGroup() {
        return appGroup;
    }

    public @NonNull String getAppEnv() {
        return appEnv;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getBootstrapToken() {
        return bootstrapToken;
    }

    public void setRegionId(@NonNull String regionId) {
        this.regionId = regionId;
    }

    public void setAppName(@NonNull String appName) {
        this.appName = appName;
    }

    public void setAppGroup(@NonNull String appGroup) {
        this.appGroup = appGroup;
    }

    public void setAppEnv(@NonNull String appEnv) {
        this.appEnv = appEnv;
    }

    /**
     * No null check, and initEnvConfig(IDProviderEnvConfig) passes whatever is stored straight to
     * the accessor.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * The factory parses the token only when it is neither null nor empty, so both values skip
     * parsing.
     */
    public void setBootstrapToken(String bootstrapToken) {
        this.bootstrapToken = bootstrapToken;
    }

    public IDProviderEnvConfig(@NonNull String regionId, @NonNull String appName, @NonNull String appGroup, @NonNull String appEnv, String namespace, String bootstrapToken) {
        this.regionId = regionId;
        this.appName = appName;
        this.appGroup = appGroup;
        this.appEnv = appEnv;
        this.namespace = namespace;
        this.bootstrapToken = bootstrapToken;
    }

    public IDProviderEnvConfig() {
    }
}
