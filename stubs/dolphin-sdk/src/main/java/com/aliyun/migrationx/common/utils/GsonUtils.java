// Stand-in for the maker's Gson helper, handing on to Gson.
package com.aliyun.migrationx.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJsonString(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(JsonObject json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
