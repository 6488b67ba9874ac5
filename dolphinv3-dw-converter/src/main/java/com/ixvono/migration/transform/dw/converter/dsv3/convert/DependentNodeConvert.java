/*
 * Turns a dependent node into a virtual node and records its dependencies as edges in the
 * workflow's relation list. It deep-copies the first input node and reads
 * dependence.dependTaskList from the script. Each dependency item adds an edge to this node,
 * either from one task or from every tail node of a whole workflow. The edges go into the workflow
 * passed to the constructor, so they outlive the returned list.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.DependentTaskModel;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.dependent.DependentParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmDAGUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依赖节点类型转换,使用虚拟节点，需要转换上下游关系
 */

public class DependentNodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(DependentNodeConvert.class);
    
    
    /**
     * The workflow kept here is the one whose relation list convert appends to.
     */
    public DependentNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        this.workflow = workflow;
    }
    
    /**
     * Only the first node is converted; a null or empty list yields an empty result.
     */
    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        WorkflowNode workflowNode = workflowNodes.get(0);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        // If the deep copy fails, the original node is returned unchanged and no edges are added.
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("convert tgt node error, result is null");
            tgtNodes.add(workflowNode);
            return tgtNodes;
        }
        
        // A script without dependence, or with a null or empty task list, still yields a virtual
        // node but adds no edges.
        JsonObject param = GsonUtils.fromJsonString(workflowNode.getScript(), JsonObject.class);
        DependentParameters dependentParameters = null;
        if (param.get("dependence") != null) {
            dependentParameters = GsonUtils.fromJson(param.getAsJsonObject("dependence"), DependentParameters.class);
        }
        
        if (dependentParameters == null || dependentParameters.getDependTaskList() == null || dependentParameters.getDependTaskList().isEmpty()) {
            log.warn("no dependence param {}", workflowNode.getScript());
            //强制使用虚拟节点处理
            tgtworkflowNode.setNodeType(CodeProgramType.VIRTUAL.getName());
            supplyBaseMsg(tgtworkflowNode);
            tgtNodes.add(tgtworkflowNode);
            return tgtNodes;
        }
        // Makes sure the relation list exists before items are added; an empty list is swapped for
        // a new empty one.
        if (CollectionUtils.isEmpty(workflow.getNodeRelations())) {
            workflow.setNodeRelations(new ArrayList<>());
        }
        // 循环所有依赖信息
        List<DependentTaskModel> dependencies = dependentParameters.getDependTaskList();
        ListUtils.emptyIfNull(dependencies).forEach(dependModel -> {
            ListUtils.emptyIfNull(dependModel.getDependItemList()).forEach(depItem -> {
                // A non-zero depTaskCode means a single task, giving an edge from that code as a
                // string to this node's id. Zero means a whole workflow: for definitionCode 1001
                // with a workflow "1001" whose tails are A and B, edges A→node and B→node are
                // added. An unknown code adds nothing.
                long depTaskCode = depItem.getDepTaskCode();
                if (depTaskCode != 0) {
                    // 依赖某个节点
                    workflow.getNodeRelations().add(new RelationPackage(depTaskCode + "", workflowNode.getNodeId(), RelationPackage.ReType.NODE));
                } else {
                    // 依赖某个工作流，关联该工作流的尾节点
                    long processCode = depItem.getDefinitionCode();
                    taskContext.getWorkflowProjectPackage().getWorkflowList().stream().filter(wf -> wf.getWorkflowId().equals(String.valueOf(processCode))).findFirst().ifPresent(wf -> {
                        BwmDAGUtil.findTailNodeIds(wf).forEach(wfTail -> workflow.getNodeRelations().add(new RelationPackage(wfTail + "", workflowNode.getNodeId(), RelationPackage.ReType.NODE)));
                    });
                }
            });
        });
        // Both branches end the same way: virtual type, supplyBaseMsg, and a one-node list.
        tgtworkflowNode.setNodeType(CodeProgramType.VIRTUAL.getName());
        supplyBaseMsg(tgtworkflowNode);
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }
}
