// Stand-in for the maker's DolphinScheduler v3 task definition (the fields of an exported task).
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.enums.Priority;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import lombok.Getter;

@Getter
public class TaskDefinition {
    private long code;
    private String name;
    private String taskType;
    private Priority taskPriority;
    /** JSON text of the task parameters; an export holds them as an object, an API answer as a string. */
    @JsonAdapter(JsonTextAdapter.class)
    private String taskParams;

    static class JsonTextAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.jsonValue(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            if (element.isJsonNull()) {
                return null;
            }
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }
    }
}
