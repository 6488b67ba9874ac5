package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a DataX reader or writer ({"name", "parameter"}) into the DI job step given: the step type,
 * then the parameters.
 */
public abstract class AbstractDataxConverter {
    private final String stepType;

    /** A null step type is taken from the DataX plugin name less its "reader"/"writer" ending. */
    protected AbstractDataxConverter(String stepType) {
        this.stepType = stepType;
    }

    public void convert(JSONObject dataxPart, DIJsonProcessor target) {
        String name = StringUtils.defaultString(dataxPart.getString("name"));
        // E.g. "mysqlreader" gives "mysql", "rdbmswriter" gives "rdbms"; the ending is matched
        // case-sensitively and a missing name gives an empty step type.
        target.set("stepType", stepType != null ? stepType : StringUtils.removeEnd(StringUtils.removeEnd(name, "reader"), "writer"));
        JSONObject parameter = dataxPart.getJSONObject("parameter");
        // Without parameters only the step type is set.
        if (parameter != null) {
            convertParameter(parameter, target);
        }
    }

    /** Copies each DataX parameter to the step. */
    protected void convertParameter(JSONObject parameter, DIJsonProcessor target) {
        // Each key becomes the path "parameter.<key>".
        parameter.forEach((key, value) -> target.set("parameter." + key, value));
    }
}
