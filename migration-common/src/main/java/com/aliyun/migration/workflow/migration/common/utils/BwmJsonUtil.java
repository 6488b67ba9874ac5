package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON reading, writing and deep copies of the framework's beans. Maps of values come back as
 * JSONObject, with nested objects as JSONObject and arrays as JSONArray, and whole numbers stay whole.
 */
public final class BwmJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(BwmJsonUtil.class);

    private static final Type VALUE_MAP = new TypeToken<Map<String, Object>>() {}.getType();

    private static final GsonBuilder BUILDER = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(VALUE_MAP, (JsonDeserializer<Map<String, Object>>) (json, type, context) ->
                    JSONObject.parseObject(json.toString()));

    private static final Gson GSON = BUILDER.create();

    private static final Gson PRETTY = BUILDER.setPrettyPrinting().create();

    private BwmJsonUtil() {
    }

    /** A copy made through JSON, or null if the value can't be copied. */
    public static <T> T deepCopy(Object source, Class<T> type) {
        if (source == null) {
            return null;
        }
        try {
            return GSON.fromJson(GSON.toJson(source), type);
        } catch (RuntimeException e) {
            log.error("deep copy to {} failed", type.getSimpleName(), e);
            return null;
        }
    }

    /** The value read from JSON text, or null if the text is blank or not such a value. */
    public static <T> T parseObject(String json, Class<T> type) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            log.error("parse {} failed", type.getSimpleName(), e);
            return null;
        }
    }

    /** True if the text is a JSON object or array. */
    public static boolean isJsonString(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The value as indented JSON text. */
    public static String toPrettyJson(Object value) {
        return PRETTY.toJson(value);
    }
}
