package com.aliyun.migration.workflow.migration.common.spi;

/**
 * A plugin module's registration: found by the host with ServiceLoader, it registers the
 * module's plugin class under its keyword.
 */
public interface BwmPluginRegisterSupervisor {

    String keyword();

    void register();

    /** Keeps the plugin class name under the keyword; see {@link BwmPluginRegistry}. */
    static void register(String keyword, String className) {
        BwmPluginRegistry.register(keyword, className);
    }
}
