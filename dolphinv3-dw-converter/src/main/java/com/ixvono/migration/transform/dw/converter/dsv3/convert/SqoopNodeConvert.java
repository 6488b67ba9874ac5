/*
 * Converts a Sqoop task in one of two ways. A template job is rebuilt as a DataX reader and writer
 * in JSON from its source and target parameters. The shared DataX converters then write these into
 * a DI code template, whose JSON becomes the script of a DI node in code mode. Any other job
 * becomes a shell node for the target engine running its custom shell command.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.sqoop.SqoopParameters;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CodeModeType;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIConfigTemplate;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxReaderConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxType;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxWriterConvertFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sqoop节点转换: a template job (MySQL, Hive or HDFS on either side) becomes a DI node whose reader and
 * writer are made from the source and target parameters, as a DataX job's would be; a custom job
 * becomes a shell node running its command.
 */
public class SqoopNodeConvert extends AbstractDolphin3NodeConvert {

    public SqoopNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SqoopParameters p = parseParameters(workflowNode, SqoopParameters.class);
        // Every job type other than TEMPLATE, compared ignoring case, counts as custom, including
        // a missing one.
        if (!"TEMPLATE".equalsIgnoreCase(p.getJobType())) {
            String nodeType = getShellNodeType(workflowNode);
            tgtworkflowNode.setNodeType(nodeType);
            tgtworkflowNode.setScript(p.getCustomShell());
            return;
        }
        DIJsonProcessor diProcessor = DIJsonProcessor.from(DIConfigTemplate.DI_CODE_TEMPLATE);
        // Parameters arrive as JSON strings. A missing one becomes an empty object, so toDatax
        // reads null settings instead of failing.
        JSONObject source = JSON.parseObject(p.getSourceParams());
        JSONObject target = JSON.parseObject(p.getTargetParams());
        JSONObject reader = toDatax(p.getSourceType(), source == null ? new JSONObject() : source, true);
        JSONObject writer = toDatax(p.getTargetType(), target == null ? new JSONObject() : target, false);
        // The reader's name selects its DataX converter, which fills steps[0] of the template; the
        // writer's converter fills steps[1].
        new DataxReaderConvertFactory(bwmConfiguration).getReaderConvert(reader.getString("name"))
                .convert(reader, diProcessor.getConfiguration("steps[0]"));
        new DataxWriterConvertFactory(bwmConfiguration).getWriterConvert(writer.getString("name"))
                .convert(writer, diProcessor.getConfiguration("steps[1]"));
        // Code mode is set both in the DI JSON and in the node's custom properties, which are
        // created when absent.
        diProcessor.set("extend.mode", CodeModeType.CODE.getValue());
        tgtworkflowNode.setNodeType(CodeProgramType.DI.getName());
        tgtworkflowNode.setScript(diProcessor.toJSON());
        if (tgtworkflowNode.getCustomProperties() == null) {
            tgtworkflowNode.setCustomProperties(new HashMap<>());
        }
        tgtworkflowNode.getCustomProperties().put("codeMode", CodeModeType.CODE.getValue());
    }

    /** The DataX reader or writer that does what the Sqoop side describes. */
    private JSONObject toDatax(String type, JSONObject params, boolean isSource) {
        // Settings go into parameter, while table, query and datasource go into connection.
        JSONObject parameter = new JSONObject();
        JSONObject connection = new JSONObject();
        String name;
        // The type is matched upper-cased, so mysql and MYSQL both work; a null type becomes empty
        // and reaches the error case.
        switch (StringUtils.defaultString(type).toUpperCase()) {
            case "MYSQL":
                name = isSource ? DataxType.MYSQL.getReadName() : DataxType.MYSQL.getWriterName();
                // The prefix picks srcColumns and srcTable when reading, and targetColumns and
                // targetTable when writing.
                String prefix = isSource ? "src" : "target";
                String columns = params.getString(prefix + "Columns");
                // Source columns are used only when srcColumnType is 1; otherwise all columns (*)
                // are read. Target columns are always used. Example: srcColumnType 1 with
                // srcColumns id, name gives [id, name].
                parameter.put("column", columnList(isSource && !Objects.equals(params.getInteger("srcColumnType"), 1) ? null : columns));
                // srcQueryType 1 reads with srcQuerySql instead of a table.
                if (isSource && Objects.equals(params.getInteger("srcQueryType"), 1)) {
                    connection.put("querySql", List.of(params.getString("srcQuerySql")));
                } else {
                    connection.put("table", List.of(params.getString(prefix + "Table")));
                }
                if (!isSource && StringUtils.isNotBlank(params.getString("preQuery"))) {
                    parameter.put("preSql", List.of(params.getString("preQuery")));
                }
                // The Sqoop datasource id is turned into the name of the project datasource with
                // that id; with no match, the connection has no datasource.
                String datasourceName = datasourceName(params.getString(isSource ? "srcDatasource" : "targetDatasource"));
                if (datasourceName != null) {
                    connection.put("datasource", datasourceName);
                }
                break;
            case "HIVE":
                name = isSource ? DataxType.HIVE.getReadName() : DataxType.HIVE.getWriterName();
                // Hive always reads or writes all columns from the table database.table; a
                // partition key and value add, for example, dt=x.
                parameter.put("column", columnList(null));
                connection.put("table", List.of(params.getString("hiveDatabase") + "." + params.getString("hiveTable")));
                if (StringUtils.isNotBlank(params.getString("hivePartitionKey"))) {
                    parameter.put("partition", params.getString("hivePartitionKey") + "=" + params.getString("hivePartitionValue"));
                }
                if (!isSource) {
                    // Only a writer gets a write mode: overwrite when hiveOverWrite is true,
                    // append otherwise, including when it is unset.
                    parameter.put("writeMode", Boolean.TRUE.equals(params.getBoolean("hiveOverWrite")) ? "overwrite" : "append");
                }
                break;
            case "HDFS":
                name = isSource ? "hdfsreader" : "hdfswriter";
                // HDFS fills no connection, so no connection list is added. A writer also gets a
                // file type and delimiter, defaulting to text and a comma when blank.
                parameter.put("path", params.getString(isSource ? "exportDir" : "targetPath"));
                parameter.put("column", columnList(null));
                if (!isSource) {
                    parameter.put("fileType", StringUtils.defaultIfBlank(params.getString("fileType"), "text"));
                    parameter.put("fieldDelimiter", StringUtils.defaultIfBlank(params.getString("fieldsTerminated"), ","));
                }
                break;
            default:
                // Any other type stops the conversion with NODE_CONVERT_FAILED, naming the type.
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED, "sqoop type not supported: " + type);
        }
        if (!connection.isEmpty()) {
            JSONArray connections = new JSONArray();
            connections.add(connection);
            parameter.put("connection", connections);
        }
        JSONObject datax = new JSONObject();
        datax.put("name", name);
        datax.put("parameter", parameter);
        return datax;
    }

    private static List<String> columnList(String columns) {
        // Blank gives [*]; otherwise the string is split on commas and each part trimmed, so " id,
        // name " gives [id, name].
        return StringUtils.isBlank(columns) ? List.of("*") : List.of(StringUtils.stripAll(columns.split(",")));
    }

    private String datasourceName(String datasourceId) {
        // A null id or no project package gives null. Otherwise the result is the name of the
        // first datasource whose id matches and whose name is set, or null.
        if (datasourceId == null || taskContext.getWorkflowProjectPackage() == null) {
            return null;
        }
        return ListUtils.emptyIfNull(taskContext.getWorkflowProjectPackage().getDatasources()).stream()
                .filter(ds -> datasourceId.equals(ds.getDatasourceId()))
                .map(WorkflowDatasource::getName).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
