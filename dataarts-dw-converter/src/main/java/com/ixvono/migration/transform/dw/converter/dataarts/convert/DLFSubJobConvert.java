/*
 * Deep-copies each node, sets its type to SUB_PROCESS, and merges the "subJobParams" JSON into its
 * parameter map. It then points the script at the workflow in the task's package whose name equals
 * "subJobName", and completes the node with supplyBaseMsg. A null copy aborts the whole conversion
 * with NODE_CONVERT_FAILED.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts sub-job nodes into sub-process nodes whose script is the id of the package workflow
 * named by "subJobName"; the "subJobParams" JSON becomes the node's parameters.
 */
public class DLFSubJobConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(DLFSubJobConvert.class);

    public DLFSubJobConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            workflowNode.setNodeType(CodeProgramType.SUB_PROCESS.getName());
            // Creating the map here lets the two lookups below skip null checks.
            if (workflowNode.getCustomProperties() == null) {
                workflowNode.setCustomProperties(new HashMap<>());
            }
            Object subJobParams = workflowNode.getCustomProperties().get("subJobParams");
            if (subJobParams != null && StringUtils.isNotBlank(subJobParams.toString())) {
                if (workflowNode.getParamMap() == null) {
                    workflowNode.setParamMap(new HashMap<>());
                }
                // Values become strings through Objects.toString, and JSON null stays null. For
                // example, {"a":1} puts "a"→"1". Keys already in the map are overwritten. Text
                // that is not a JSON object makes parseObject throw, which ends the whole
                // conversion.
                JSONObject.parseObject(subJobParams.toString())
                    .forEach((k, v) -> workflowNode.getParamMap().put(k, Objects.toString(v, null)));
            }
            Object subJobName = workflowNode.getCustomProperties().get("subJobName");
            if (subJobName != null) {
                // The first workflow with an exactly equal name is used; the comparison is
                // case-sensitive.
                Optional<Workflow> subWorkflow = taskContext.getWorkflowProjectPackage().getWorkflowList().stream()
                    .filter(y -> subJobName.toString().equals(y.getWorkflowName())).findFirst();
                subWorkflow.ifPresent(y -> workflowNode.setScript(y.getWorkflowId()));
                // When no workflow matches, or "subJobName" is absent, the script keeps its copied
                // value and only a warning is logged.
                if (subWorkflow.isEmpty()) {
                    log.warn("[{}] sub job {} not found in package", workflowNode.getNodeName(), subJobName);
                }
            }
            supplyBaseMsg(workflowNode);
            res.add(workflowNode);
        });
        return res;
    }
}
