package com.aliyun.migration.workflow.migration.common.spi;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugin classes registered by keyword.
 */
public final class BwmPluginRegistry {

    private static final Map<String, String> PLUGINS = new ConcurrentHashMap<>();

    private BwmPluginRegistry() {
    }

    /** Registering a keyword again with the same class is allowed; with another class it fails. */
    public static void register(String keyword, String className) {
        String before = PLUGINS.putIfAbsent(keyword, className);
        if (before != null && !before.equals(className)) {
            throw new IllegalStateException("keyword " + keyword + " is taken by " + before);
        }
    }

    /** The class registered under the keyword, or null. */
    public static String getClassName(String keyword) {
        return keyword == null ? null : PLUGINS.get(keyword);
    }

    public static Set<String> keywords() {
        return new TreeSet<>(PLUGINS.keySet());
    }
}
