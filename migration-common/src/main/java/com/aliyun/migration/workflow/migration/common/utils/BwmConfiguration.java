package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The BWM configuration of a task: a JSON object read by key. Nested objects come back as
 * JSONObject and arrays as JSONArray.
 */
public class BwmConfiguration {

    private final JSONObject root;

    private BwmConfiguration(JSONObject root) {
        this.root = root;
    }

    /** Reads the configuration; blank text gives an empty one. */
    public static BwmConfiguration from(String json) {
        JSONObject root = StringUtils.isBlank(json) ? null : JSONObject.parseObject(json);
        return new BwmConfiguration(root == null ? new JSONObject() : root);
    }

    public Object get(String key) {
        return root.get(key);
    }

    public String getString(String key) {
        return root.getString(key);
    }

    public String getString(String key, String defaultValue) {
        String value = root.getString(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Boolean value = root.getBoolean(key);
        return value == null ? defaultValue : value;
    }

    /** The object under the key, or null. */
    public Map<String, Object> getMap(String key) {
        return root.getJSONObject(key);
    }

    public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
        Map<String, Object> value = root.getJSONObject(key);
        return value == null ? defaultValue : value;
    }
}
