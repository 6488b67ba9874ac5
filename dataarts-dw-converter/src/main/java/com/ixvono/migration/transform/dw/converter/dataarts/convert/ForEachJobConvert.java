/*
 * Converts DataArts for-each job nodes into traverse controller nodes, and wraps a loop body
 * workflow between generated start and end nodes. convert copies each input node and retypes it.
 * It turns the subJobParams JSON text into the parameter map, and it points the script at the id
 * of the workflow whose name equals subJobName, looked up in the task context's project package.
 * handleForeachSubWorkflow is static and edits the given sub workflow in place. It adds one start
 * node linked to every head node and one end node linked from every tail node.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmDAGUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForEachJobConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(ForEachJobConvert.class);

    public ForEachJobConvert(TaskContext taskContext) {
        super(taskContext);
    }

    public ForEachJobConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // A null input list yields an empty result. Each node is converted on the copy from
        // BwmJsonUtil.deepCopy, and a null copy aborts the whole call with NODE_CONVERT_FAILED
        // after logging that node's name.
        List<WorkflowNode> res = new ArrayList<>();

        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            workflowNode.setNodeType(CodeProgramType.CONTROLLER_TRAVERSE.getName());
            // Guaranteeing a map here lets the later containsKey and get lookups run without their
            // own null checks.
            if (workflowNode.getCustomProperties() == null) {
                workflowNode.setCustomProperties(new HashMap<>());
            }
            // Non-blank params JSON replaces any parameter map the node already had. When
            // subJobParams is missing or blank, the old map is kept, and the check below only
            // supplies an empty map if there was none.
            if (workflowNode.getCustomProperties().containsKey("subJobParams") &&
                StringUtils.isNotBlank((String) workflowNode.getCustomProperties().get("subJobParams"))) {
                JSONObject jsonObject = JSONObject.parseObject(workflowNode.getCustomProperties().get("subJobParams").toString());
                workflowNode.setParamMap(new HashMap<>());
                // Every JSON value is stored through toString(), so nested objects become their
                // JSON text; a null value stays null.
                jsonObject.forEach((k, v) -> workflowNode.getParamMap().put(k, Objects.toString(v, null)));
            }
            if (workflowNode.getParamMap() == null) {
                workflowNode.setParamMap(new HashMap<>());
            }

            // Only the first workflow with an equal name is used. If none matches, the script
            // copied from the input node is left as it was.
            if (workflowNode.getCustomProperties().containsKey("subJobName")) {
                String subJobName = workflowNode.getCustomProperties().get("subJobName").toString();
                taskContext.getWorkflowProjectPackage().getWorkflowList().stream()
                    .filter(y -> y.getWorkflowName().equals(subJobName)).findFirst()
                    .ifPresent(y -> workflowNode.setScript(y.getWorkflowId()));
            }
            supplyBaseMsg(workflowNode);
            res.add(workflowNode);
        });
        return res;
    }

    public static void handleForeachSubWorkflow(Workflow subWorkflow, WorkflowNode foreachNode) {
        // The foreach node is only used for naming, but it must be non-null even on this path
        // because its name goes into the warning.
        if (null == subWorkflow) {
            log.warn("[{}] subWorkflow is null", foreachNode.getNodeName());
            return;
        }
        List<RelationPackage> nodeRelations = Optional.ofNullable(subWorkflow.getNodeRelations()).orElse(new ArrayList<>());
        List<WorkflowNode> workflowNodes = Optional.ofNullable(subWorkflow.getWorkflowNodes()).orElse(new ArrayList<>());

        // Heads and tails are found before the start and end nodes are added, so the generated
        // nodes cannot be among them. An empty sub workflow gets both nodes with no edges at all.
        List<String> headNodeIds = BwmDAGUtil.findHeadNodeIds(subWorkflow);
        List<String> tailNodeIds = BwmDAGUtil.findTailNodeIds(subWorkflow);

        //创建单节点工作流开始
        WorkflowNode startNode = new WorkflowNode();
        // Ids and names derive from the foreach node: node id n1 gives n1_start here and n1_end
        // below.
        startNode.setNodeId(foreachNode.getNodeId() + "_start");
        startNode.setNodeName(foreachNode.getNodeName() + "_start");
        startNode.setNodeType(CodeProgramType.CONTROLLER_TRAVERSE_START.getName());

        for (String headNodeId : headNodeIds) {
            // Each generated edge runs from the start node to one head node and has relation type
            // NODE.
            nodeRelations.add(RelationPackage.builder().from(startNode.getNodeId()).to(headNodeId)
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(startNode);

        //创建单节点工作流结束
        WorkflowNode endNode = new WorkflowNode();
        endNode.setNodeId(foreachNode.getNodeId() + "_end");
        endNode.setNodeName(foreachNode.getNodeName() + "_end");
        endNode.setNodeType(CodeProgramType.CONTROLLER_TRAVERSE_END.getName());

        for (String tailNodeId : tailNodeIds) {
            nodeRelations.add(RelationPackage.builder().from(tailNodeId).to(endNode.getNodeId())
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(endNode);
        // The lists returned by the getters (new lists where they were null) are mutated in place
        // and then set back.
        subWorkflow.setNodeRelations(nodeRelations);
        subWorkflow.setWorkflowNodes(workflowNodes);
    }
}
