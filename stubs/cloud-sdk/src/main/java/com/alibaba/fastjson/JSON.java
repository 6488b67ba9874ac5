// Stand-in for fastjson's JSON facade; parsing and writing hand on to Gson.
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class JSON {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static JSONObject parseObject(String text) {
        return new JSONObject(JsonParser.parseString(text).getAsJsonObject());
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
