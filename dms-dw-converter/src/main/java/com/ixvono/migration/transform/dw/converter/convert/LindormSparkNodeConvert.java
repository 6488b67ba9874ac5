/*
 * Converts a Lindorm Spark node into a Lindorm Spark SQL node when its custom property jobType is
 * "sql". In that case it writes the first data source's name into the datasource property, and
 * writes the Spark settings read from the configs property into sparkConf as a JSON string. Any
 * other or missing jobType leaves the copied node's fields unchanged, including its type. For
 * non-empty input, convert works on a deep copy of the first node only.
 */
package com.ixvono.migration.transform.dw.converter.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LindormSparkNodeConvert extends AbstractNodeConvert {
    private final static Logger log = LoggerFactory.getLogger(LindormSparkNodeConvert.class);

    /**
     * Keeps the workflow in the inherited field as well as passing it to the parent.
     */
    public LindormSparkNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = BwmJsonUtil.deepCopy(workflowNodes.get(0), WorkflowNode.class);

        // jobType must hold a String, since the value is cast both for the blank check and for the
        // switch.
        if (MapUtils.isNotEmpty(workflowNode.getCustomProperties()) && workflowNode.getCustomProperties().containsKey("jobType")
                && StringUtils.isNotBlank((String) workflowNode.getCustomProperties().get("jobType"))){
            // Only "sql" is handled, and matching is case-sensitive, so "SQL" falls to the default
            // branch and is left unchanged.
            switch ((String) workflowNode.getCustomProperties().get("jobType")) {
                case "sql":
                    workflowNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.LINDORM_SPARK_SQL.getName());
                    supplyDatasourceWithoutSchema(workflowNode);
                    // An empty JSON object comes back when no settings are found, so sparkConf is
                    // then "{}".
                    JSONObject sparkConfMap = getSparkConfMap(workflowNode);
                    if(workflowNode.getCustomProperties()==null){
                        workflowNode.setCustomProperties(new HashMap<>());
                    }
                    workflowNode.getCustomProperties().put("sparkConf", sparkConfMap.toJSONString());
                    break;
                default:
                    break;
            }
        }
        return List.of(workflowNode);
    }

    /**
     * Uses only the first data source and cuts its name at the first '#': "ds1#abc" becomes "ds1".
     * No other characters are replaced here, and with no data sources no datasource property is
     * set.
     */
    private void supplyDatasourceWithoutSchema(WorkflowNode workflowNode) {
        if (CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
            String datasourceName = workflowNode.getDataSources().get(0).getName();
            if(workflowNode.getCustomProperties()==null){
                workflowNode.setCustomProperties(new HashMap<>());
            }
            if(datasourceName.contains("#")){
                datasourceName = datasourceName.substring(0,datasourceName.indexOf("#"));
            }
            workflowNode.getCustomProperties().put("datasource", datasourceName);
        }
    }

    /**
     * Expects the configs property to hold an object with its own nested configs key, which is
     * what gets returned. Example: {"configs":{"spark.executor.memory":"4g"}} returns
     * {"spark.executor.memory":"4g"}. The property may be a JSONObject or a JSON string.
     */
    public JSONObject getSparkConfMap(WorkflowNode node){
        if(MapUtils.isNotEmpty(node.getCustomProperties())&&node.getCustomProperties().containsKey("configs")){
            JSONObject configs = new JSONObject();
            // Any other value type leaves configs as an empty object, which has no nested key, so
            // the result is empty.
            if(node.getCustomProperties().get("configs") instanceof JSONObject){
                configs = (JSONObject) node.getCustomProperties().get("configs");
            }else if(node.getCustomProperties().get("configs") instanceof String){
                // A string that fails to parse is treated as having no settings, giving an empty
                // result.
                try {
                    configs = JSONObject.parseObject((String) node.getCustomProperties().get("configs"));
                } catch (RuntimeException e) {
                    configs = null;
                }
            }
            if(configs != null && configs.getJSONObject("configs") != null){
                return configs.getJSONObject("configs");
            }
        }
        return new JSONObject();
    }
}
