package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;

import java.util.List;

/**
 * DataX writer to DI writer step: a DI writer has no "connection"; the table (one) and the rest of
 * DataX's first connection go into the parameters themselves.
 */
public class DataxWriterConverter extends AbstractDataxConverter {

    public DataxWriterConverter(DataxType type) {
        super(type.getStepType());
    }

    @Override
    protected void convertParameter(JSONObject parameter, DIJsonProcessor target) {
        // A copy, so removing "connection" leaves the caller's parameter whole.
        JSONObject copy = new JSONObject(parameter);
        JSONArray connections = copy.getJSONArray("connection");
        copy.remove("connection");
        super.convertParameter(copy, target);
        if (connections == null || connections.isEmpty()) {
            return;
        }
        // Only the first connection is used; its keys are set after the others and win on a clash.
        connections.getJSONObject(0).forEach((key, value) -> {
            if ("table".equals(key) && value instanceof List) {
                // E.g. table ["t1", "t2"] gives "t1"; an empty list gives null.
                value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
            }
            target.set("parameter." + key, value);
        });
    }
}
