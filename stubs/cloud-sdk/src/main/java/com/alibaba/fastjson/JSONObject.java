// Stand-in for fastjson's JSONObject, a view over a Gson JsonObject.
package com.alibaba.fastjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

public class JSONObject extends JSON {
    private final JsonObject object;

    JSONObject(JsonObject object) {
        this.object = object;
    }

    /**
     * A string member as is, any other member as its JSON text, an absent or null member as null.
     */
    public String getString(String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public JSONObject getJSONObject(String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? new JSONObject(value.getAsJsonObject()) : null;
    }

    public Set<String> keySet() {
        return object.keySet();
    }
}
