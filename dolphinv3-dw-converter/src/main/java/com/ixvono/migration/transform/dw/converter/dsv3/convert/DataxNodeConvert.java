/*
 * Turns a DataX-style node into a data integration (DI) node. It deep-copies the first input node
 * and fills a DI code template: the reader goes into steps[0] and the writer into steps[1], both
 * built from the source node's script JSON. It then stores the template JSON as the copy's script
 * and marks the copy as DI in code mode with resource group properties. Each side is built either
 * from template fields (customConfig 0) or from the first reader or writer block of a custom
 * json.job.content. The built block goes to a converter looked up by name in a reader or writer
 * factory, and each helper parses the source script again on its own.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CodeModeType;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIConfigTemplate;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.AbstractDataxConverter;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxReaderConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxType;
import com.aliyun.migration.workflow.migration.common.convert.datax2di.DataxWriterConvertFactory;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将 DataX 节点转换为数据集成(DI)节点
 */
public class DataxNodeConvert extends AbstractNodeConvert {
    
    private static final Logger log = LoggerFactory.getLogger(DataxNodeConvert.class);
    
    
    /**
     * Keeps the workflow in the inherited field next to the task context; the template helpers
     * read the task context to look up datasources.
     */
    public DataxNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        this.workflow = workflow;
    }
    
    /**
     * Only the first node of the list is converted and any further nodes are ignored; a null or
     * empty list yields an empty result.
     */
    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        // The copy is what gets modified, so the input node keeps its DataX script; if copying
        // fails, the original node is returned as is, unconverted.
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        
        // The reader and writer steps are filled only through these two processors, while only
        // diProcessor is serialized into the script afterwards.
        DIJsonProcessor diProcessor = DIJsonProcessor.from(DIConfigTemplate.DI_CODE_TEMPLATE);
        DIJsonProcessor readerJp = diProcessor.getConfiguration("steps[0]");
        DIJsonProcessor writerJp = diProcessor.getConfiguration("steps[1]");
        // 处理输入配置
        try {
            processDataxSource(workflowNode, readerJp);
            // 处理结果表配置
            processDataxTarget(workflowNode, writerJp);
        } catch (Exception e) {
            log.error("parse datax config error, please manal fix", e);
        }
        
        // Code mode is recorded twice: inside the script as extend.mode and in the node's custom
        // properties as codeMode.
        diProcessor.set("extend.mode", CodeModeType.CODE.getValue());
        tgtworkflowNode.setScript(diProcessor.toJSON());
        
        // 配置调度资源组
        if (Objects.isNull(tgtworkflowNode.getCustomProperties())) {
            tgtworkflowNode.setCustomProperties(new HashMap<>());
        }
        
        if (Objects.isNull(tgtworkflowNode.getCustomProperties())) {
            tgtworkflowNode.setCustomProperties(new HashMap<>());
        }
        tgtworkflowNode.getCustomProperties().put("codeMode", CodeModeType.CODE.getValue());
        
        // Resource groups come from the converter's own configuration map; a missing key becomes
        // an empty string, which is still written into the node's properties.
        String diResourceGroup = (String)selfConfMap.getOrDefault("workflow.di.resource.group", "");
        String resourceGroup = (String)selfConfMap.getOrDefault("workflow.resource.group", "");
        
        if (org.springframework.util.CollectionUtils.isEmpty(tgtworkflowNode.getCustomProperties())) {
            tgtworkflowNode.setCustomProperties(new HashMap<>());
        }
        
        tgtworkflowNode.getCustomProperties().put("workflow.di.resource.group", diResourceGroup);
        tgtworkflowNode.getCustomProperties().put("workflow.resource.group", resourceGroup);
        // The converted node always carries the DI type, and the result list holds exactly this
        // one node.
        tgtworkflowNode.setNodeType(CodeProgramType.DI.getName());
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
    
    /**
     * A customConfig of 0 selects the field-based template path; any other non-null value selects
     * the custom JSON path.
     */
    private void processDataxSource(WorkflowNode workflowNode, DIJsonProcessor readerJp) {
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        if (dataxJson.getObject("customConfig", Integer.class) == 0) {
            // 使用模板
            processDataxSourceWithTemplate(workflowNode, readerJp);
        } else {
            // 自定义模板
            processDataxSourceWithJson(workflowNode, readerJp);
        }
    }
    
    /**
     * Builds a DataX reader of the shape {name, parameter: {connection: [{}]}} from the template
     * fields and converts it into the DI reader step. dsType values outside the six listed map to
     * the DEFAULT reader name, and a missing dsType makes the string switch throw.
     */
    private void processDataxSourceWithTemplate(WorkflowNode workflowNode, DIJsonProcessor readerJp) {
        
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        
        // 处理输入源,如何解析
        String dsType = dataxJson.getString("dsType");
        String readerType;
        switch (dsType) {
            case "MYSQL":
                readerType = DataxType.MYSQL.getReadName();
                break;
            case "POSTGRESQL":
                readerType = DataxType.POSTGRESQL.getReadName();
                break;
            case "HIVE":
                readerType = DataxType.HIVE.getReadName();
                break;
            case "CLICKHOUSE":
                readerType = DataxType.CLICKHOUSE.getReadName();
                break;
            case "ORACLE":
                readerType = DataxType.ORACLE.getReadName();
                break;
            case "SQLSERVER":
                readerType = DataxType.SQLSERVER.getReadName();
                break;
            default:
                readerType = DataxType.DEFAULT.getReadName();
        }
        
        // 构建JSONObject
        JSONObject readerJson = new JSONObject();
        readerJson.put("name", readerType);
        
        // 构建parameter部分
        readerJson.put("parameter", new JSONObject());
        readerJson.getJSONObject("parameter").put("connection", new JSONArray());
        readerJson.getJSONObject("parameter").getJSONArray("connection").add(new JSONObject());
        // Stays null unless a matching datasource with a name is found; it is applied only after
        // the reader converter has run.
        String datasourceName = null;
        
        // 根据数据源ID查找datasource
        if (dataxJson.containsKey("dataSource")) {
            Integer dataSourceId = dataxJson.getInteger("dataSource");
            if (dataSourceId != null) {
                WorkflowDatasource dataSource = taskContext.getWorkflowProjectPackage().getDatasources()
                    .stream()
                    .filter(ds -> ds.getDatasourceId().equals(String.valueOf(dataSourceId)))
                    .findFirst()
                    .orElse(new WorkflowDatasource());
                if (dataSource.getCustomProperties() != null && dataSource.getCustomProperties().containsKey("jdbcUrl")) {
                    readerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                        .put("jdbcUrl", List.of(dataSource.getCustomProperties().get("jdbcUrl")));
                }
                if (dataSource.getName() != null) {
                    datasourceName = dataSource.getName();
                }
            }
        }
        
        // 设置querySql
        String sqlReaderScript = dataxJson.getString("sql");
        if (StringUtils.isNotBlank(sqlReaderScript)) {
            readerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                .put("querySql", List.of(sqlReaderScript));
        }
        
        // 设置jdbcUrl
        try {
            String jdbcUrl = dataxJson.getJSONObject("dataSourceInfo").getJSONObject("properties").getString("jdbcUrl");
            readerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                .put("jdbcUrl", List.of(jdbcUrl));
        } catch (Exception ignore) {}
        
        String name = readerJson.getString("name");
        if (StringUtils.isBlank(name)) {
            throw new UnsupportedOperationException("reader.name.can.not.be.null");
        }
        
        // 转换reader
        DataxReaderConvertFactory dataxConverterFactory = new DataxReaderConvertFactory(bwmConfiguration);
        AbstractDataxConverter readerConvert = dataxConverterFactory.getReaderConvert(name);
        readerConvert.convert(readerJson, readerJp);
        
        // The datasource name goes into the first connection entry when the converted reader has
        // parameter.connection, and into parameter.datasource otherwise. That is why this runs
        // only after conversion.
        if (StringUtils.isNotBlank(datasourceName)) {
            if (readerJp.containsKey("parameter.connection")) {
                ((JSONObject)readerJp.getList("parameter.connection").get(0)).put("datasource", datasourceName);
            } else {
                readerJp.set("parameter.datasource", datasourceName);
            }
        }
    }
    
    /**
     * Uses the first item in json.job.content that has a reader key, casting each item to a JSON
     * object. A missing json object is logged and leaves the reader step untouched, while a
     * missing job or content throws into the catch in convert.
     */
    private void processDataxSourceWithJson(WorkflowNode workflowNode, DIJsonProcessor readerJp) {
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        
        if (dataxJson.getJSONObject("json") == null) {
            log.error("datax节点{}使用了自定义的模板，但json为空", workflowNode.getNodeName());
            return;
        }
        
        JSONArray content = dataxJson.getJSONObject("json").getJSONObject("job").getJSONArray("content");
        JSONObject readerJson = null;
        for (Iterator<Object> iterator = content.stream().iterator(); iterator.hasNext(); ) {
            JSONObject item = (JSONObject)iterator.next();
            if (item.containsKey("reader")) {
                readerJson = item.getJSONObject("reader");
                break;
            }
        }
        
        if (Objects.isNull(readerJson)) {
            log.error("datax.format.error,not.found.reader");
            return;
        }
        
        // A blank reader name throws; convert catches it, so the writer side is skipped as well.
        String name = readerJson.getString("name");
        if (StringUtils.isBlank(name)) {
            throw new UnsupportedOperationException("reader.name.can.not.be.null");
        }
        
        // 转换reader
        DataxReaderConvertFactory dataxConverterFactory = new DataxReaderConvertFactory(bwmConfiguration);
        AbstractDataxConverter readerConvert = dataxConverterFactory.getReaderConvert(name);
        readerConvert.convert(readerJson, readerJp);
    }
    
    /**
     * Same dispatch as the source side: customConfig 0 uses the template fields, any other value
     * uses the custom JSON.
     */
    private void processDataxTarget(WorkflowNode workflowNode, DIJsonProcessor writerJp) {
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        if (dataxJson.getObject("customConfig", Integer.class) == 0) {
            // 使用模板
            processDataxTargetWithTemplate(workflowNode, writerJp);
        } else {
            // 自定义模板
            processDataxTargetWithJson(workflowNode, writerJp);
        }
    }
    
    /**
     * Builds a DataX writer from dtType, dataTarget and dataTargetInfo in the same shape as the
     * template reader and converts it into the DI writer step. Unknown dtType values fall back to
     * the DEFAULT writer name.
     */
    private void processDataxTargetWithTemplate(WorkflowNode workflowNode, DIJsonProcessor writerJp) {
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        
        // 处理输出源,如何解析
        String dtType = dataxJson.getString("dtType");
        String writerType;
        switch (dtType) {
            case "MYSQL":
                writerType = DataxType.MYSQL.getWriterName();
                break;
            case "POSTGRESQL":
                writerType = DataxType.POSTGRESQL.getWriterName();
                break;
            case "HIVE":
                writerType = DataxType.HIVE.getWriterName();
                break;
            case "CLICKHOUSE":
                writerType = DataxType.CLICKHOUSE.getWriterName();
                break;
            case "ORACLE":
                writerType = DataxType.ORACLE.getWriterName();
                break;
            case "SQLSERVER":
                writerType = DataxType.SQLSERVER.getWriterName();
                break;
            default:
                writerType = DataxType.DEFAULT.getWriterName();
        }
        
        // 构建JSONObject
        JSONObject writerJson = new JSONObject();
        writerJson.put("name", writerType);
        writerJson.put("parameter", new JSONObject());
        writerJson.getJSONObject("parameter").put("connection", new JSONArray());
        writerJson.getJSONObject("parameter").getJSONArray("connection").add(new JSONObject());
        String datasourceName = null;
        
        // 根据数据源ID查找datasource
        if (dataxJson.containsKey("dataTarget")) {
            Integer dataSourceId = dataxJson.getInteger("dataTarget");
            if (dataSourceId != null) {
                WorkflowDatasource dataSource = taskContext.getWorkflowProjectPackage().getDatasources()
                    .stream()
                    .filter(ds -> ds.getDatasourceId().equals(String.valueOf(dataSourceId)))
                    .findFirst()
                    .orElse(new WorkflowDatasource());
                if (dataSource.getCustomProperties() != null && dataSource.getCustomProperties().containsKey("jdbcUrl")) {
                    writerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                        .put("jdbcUrl", List.of(dataSource.getCustomProperties().get("jdbcUrl")));
                }
                if (dataSource.getName() != null) {
                    datasourceName = dataSource.getName();
                }
            }
        }
        
        // 设置jdbcUrl
        try {
            String jdbcUrl = dataxJson.getJSONObject("dataTargetInfo").getJSONObject("properties").getString("jdbcUrl");
            writerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                .put("jdbcUrl", jdbcUrl);
        } catch (Exception ignore) {}
        
        // 设置table
        if (dataxJson.containsKey("targetTable")) {
            writerJson.getJSONObject("parameter").getJSONArray("connection").getJSONObject(0)
                .put("table", List.of(dataxJson.getString("targetTable")));
        }
        
        // 添加preSql
        if (dataxJson.containsKey("preStatements")) {
            writerJson.getJSONObject("parameter").put("preSql", dataxJson.getJSONArray("preStatements"));
        }
        
        // 添加postSql
        if (dataxJson.containsKey("postStatements")) {
            writerJson.getJSONObject("parameter").put("postSql", dataxJson.getJSONArray("postStatements"));
        }
        
        if (Objects.isNull(writerJson)) {
            log.error("datax.format.error,not.found.reader");
            return;
        }
        
        String name = writerJson.getString("name");
        if (StringUtils.isBlank(name)) {
            throw new UnsupportedOperationException("reader.name.can.not.be.null");
        }
        
        // 转换writer
        DataxWriterConvertFactory dataxConverterFactory = new DataxWriterConvertFactory(bwmConfiguration);
        AbstractDataxConverter writerConvert = dataxConverterFactory.getWriterConvert(name);
        writerConvert.convert(writerJson, writerJp);
        
        // For the writer, the datasource name always goes to parameter.datasource, whatever shape
        // the converter produced.
        if (StringUtils.isNotBlank(datasourceName)) {
            writerJp.set("parameter.datasource", datasourceName);
        }
    }
    
    /**
     * Uses the first item in json.job.content that has a writer key. A missing json object is
     * logged and leaves the writer step untouched; a missing job or content throws into the catch
     * in convert.
     */
    private void processDataxTargetWithJson(WorkflowNode workflowNode, DIJsonProcessor writerJp) {
        JSONObject dataxJson = JSON.parseObject(workflowNode.getScript());
        
        if (dataxJson.getJSONObject("json") == null) {
            log.error("datax节点{}使用了自定义的模板，但json为空", workflowNode.getNodeName());
            return;
        }
        
        JSONArray content = dataxJson.getJSONObject("json").getJSONObject("job").getJSONArray("content");
        JSONObject writerJson = null;
        for (Iterator<Object> iterator = content.stream().iterator(); iterator.hasNext(); ) {
            JSONObject item = (JSONObject)iterator.next();
            if (item.containsKey("writer")) {
                writerJson = item.getJSONObject("writer");
                break;
            }
        }
        
        if (Objects.isNull(writerJson)) {
            log.error("datax.format.error,not.found.reader");
            return;
        }
        
        String name = writerJson.getString("name");
        if (StringUtils.isBlank(name)) {
            throw new UnsupportedOperationException("reader.name.can.not.be.null");
        }
        
        // 转换writer
        DataxWriterConvertFactory dataxConverterFactory = new DataxWriterConvertFactory(bwmConfiguration);
        AbstractDataxConverter writerConvert = dataxConverterFactory.getWriterConvert(name);
        writerConvert.convert(writerJson, writerJp);
    }
}
