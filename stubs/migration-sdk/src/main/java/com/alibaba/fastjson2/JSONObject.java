// Stand-in for fastjson2's JSONObject: an ordered map with typed getters, written as JSON through Gson.
package com.alibaba.fastjson2;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {

    public JSONObject() {
    }

    public JSONObject(Map<String, ?> map) {
        super(map);
    }

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof Map || value instanceof Iterable ? JSON.toJSONString(value) : value.toString();
    }

    public Integer getInteger(String key) {
        Object value = get(key);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        // An empty text throws NumberFormatException here, while fastjson2 returns null for it.
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any nonzero number gives true here, while fastjson2 gives true only for 1.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // The text "1" gives false here, while fastjson2 reads it as true.
        return Boolean.valueOf(value.toString().trim());
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) parsed(key);
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) parsed(key);
    }

    /** The value as it is if already parsed, null if blank, else read from its JSON text or its fields. */
    private Object parsed(String key) {
        Object value = get(key);
        if (value == null || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof String && ((String) value).isBlank()) {
            return null;
        }
        return JSON.toJson(value);
    }

    /** Converts the value to the given type (through Gson unless it already has that type). */
    public <T> T getObject(String key, Class<T> type) {
        Object value = get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return JSON.GSON.fromJson(JSON.GSON.toJsonTree(value), type);
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
