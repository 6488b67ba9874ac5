/*
 * Converts a DolphinScheduler stored procedure task into a DataWorks SQL node. The first input
 * node is deep-copied and its source script parsed into procedure parameters. The copy gets a
 * fixed node type, a database type mapped from the node configuration, the datasource id and the
 * procedure's method text as its script, and then base information is filled in by supplyBaseMsg.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.procedure.ProcedureParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储过程节点转换
 * <p>
 */
public class ProcedureNodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(ProcedureNodeConvert.class);

    public ProcedureNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Only the first node is converted; an empty or null list gives an empty result.
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        ProcedureParameters parameter = GsonUtils.fromJsonString(workflowNode.getScript() , TypeToken.get(ProcedureParameters.class).getType());

        tgtworkflowNode.setNodeType(getNodeType(workflowNode));

        // 这里不做判断，直接设置为具体的type
        tgtworkflowNode.setDbType(getDbType(workflowNode));

        // The datasource id is stored as text.
        tgtworkflowNode.setDatasourceId(String.valueOf(parameter.getDatasource()));
        // The procedure's method text becomes the node's script.
        tgtworkflowNode.setScript(parameter.getMethod());

        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);

        return tgtNodes;
    }

    protected String getNodeType(WorkflowNode workflowNode) {
        return CodeProgramType.SQL_COMPONENT.name();
    }

    /**
     * The source database type is upper-cased with Locale.ROOT, so the lookup does not depend on
     * the default locale, and then looked up in the sqlNodeTypeMapping JSON. For example, source
     * "oracle" with mapping {"ORACLE":"X"} gives X. Without a JSONObject mapping, or with no
     * non-blank entry for that key, the result is MYSQL. Only the upper-case key is tried.
     */
    private String getDbType(WorkflowNode workflowNode) {
        Map<String, Object> nodeConfMap = getNodeConfMap(workflowNode);
        Object nodeType = Optional.ofNullable(nodeConfMap).orElse(new HashMap<>())
                .getOrDefault("workflow.converter.dolphinscheduler.sqlNodeTypeMapping", CodeProgramType.SQL_COMPONENT.name());
        if(nodeType instanceof JSONObject){
            JSONObject jsonObject = (JSONObject) nodeType;
            String dbType = jsonObject.getString(workflowNode.getDbType().toUpperCase(Locale.ROOT));
            if(StringUtils.isNotBlank(dbType)){
                return dbType;
            }
        }
        return CodeProgramType.MYSQL.name();
    }
}
