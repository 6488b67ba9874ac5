// Stand-in for fastjson2's JSON: parsing and writing hand on to Gson; objects come back as JSONObject/JSONArray.
package com.alibaba.fastjson2;

import java.math.BigDecimal;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public abstract class JSON {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Parses JSON object text; blank text gives null. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        return (JSONObject) toJava(JsonParser.parseString(text));
    }

    public static String toJSONString(Object value) {
        return GSON.toJson(value);
    }

    /** Turns a Gson tree into JSONObject, JSONArray, String, Boolean, Integer/Long/BigDecimal or null. */
    static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                object.put(e.getKey(), toJava(e.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JSONArray array = new JSONArray();
            element.getAsJsonArray().forEach(e -> array.add(toJava(e)));
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                long l = number.longValueExact();
                if (l == (int) l) {
                    return (int) l;
                }
                return l;
            } catch (ArithmeticException notWhole) {
                // A whole number too big for a long stays a BigDecimal here, unlike fastjson2,
                // which gives a BigInteger.
                return number;
            }
        }
        return primitive.getAsString();
    }

    /** Parses a value that may be a JSON text or an already parsed object. */
    static Object toJson(Object value) {
        if (value instanceof String) {
            return toJava(JsonParser.parseString((String) value));
        }
        return toJava(GSON.toJsonTree(value));
    }
}
