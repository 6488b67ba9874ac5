// Stand-in for the maker's DI job JSON editor: reads and writes values by paths such as "steps[0].parameter.table".
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public class DIJsonProcessor {
    private final JSONObject json;

    private DIJsonProcessor(JSONObject json) {
        this.json = json;
    }

    public static DIJsonProcessor from(String text) {
        return new DIJsonProcessor(JSON.parseObject(text));
    }

    /** A processor over the object at the path; changes made through it show in this one. */
    public DIJsonProcessor getConfiguration(String path) {
        Object value = find(path);
        return value instanceof JSONObject ? new DIJsonProcessor((JSONObject) value) : null;
    }

    /** Sets the value at the path, making the objects on the way that are missing. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Object current = json;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = step(current, parts[i]);
            if (next == null && current instanceof JSONObject && !parts[i].contains("[")) {
                next = new JSONObject();
                ((JSONObject) current).put(parts[i], next);
            }
            current = next;
        }
        if (!(current instanceof JSONObject)) {
            throw new IllegalArgumentException("no object at the parent of " + path);
        }
        ((JSONObject) current).put(parts[parts.length - 1], value);
    }

    public boolean containsKey(String path) {
        return find(path) != null;
    }

    public List getList(String path) {
        Object value = find(path);
        return value instanceof List ? (List) value : null;
    }

    public String toJSON() {
        return json.toJSONString();
    }

    private Object find(String path) {
        Object current = json;
        for (String part : path.split("\\.")) {
            current = step(current, part);
        }
        return current;
    }

    /** One path part: "key" or "key[index]". */
    private static Object step(Object current, String part) {
        if (!(current instanceof Map)) {
            return null;
        }
        int bracket = part.indexOf('[');
        Object value = ((Map<?, ?>) current).get(bracket < 0 ? part : part.substring(0, bracket));
        if (bracket < 0) {
            return value;
        }
        int index = Integer.parseInt(part.substring(bracket + 1, part.length() - 1));
        return value instanceof List && index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
    }
}
