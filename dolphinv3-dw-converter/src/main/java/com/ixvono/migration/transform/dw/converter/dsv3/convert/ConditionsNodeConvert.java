/*
 * Turns a conditions task into a virtual target node. It records in the shared workflow a node
 * relation from that node to every task named in the task's success and failure branches.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.conditions.ConditionsParameters;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * 判断节点转换: a virtual node; the tasks of its success and failure branches run after it.
 */
public class ConditionsNodeConvert extends AbstractDolphin3NodeConvert {

    public ConditionsNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        ConditionsParameters parameters = parseParameters(workflowNode, ConditionsParameters.class);
        tgtworkflowNode.setNodeType(CodeProgramType.VIRTUAL.getName());
        ConditionsParameters.ConditionResult result = parameters.getConditionResult();
        // Without a condition result the node stays virtual and gets no branch relations.
        if (result == null) {
            return;
        }
        // Success branches come first, then failure; null lists count as empty, and each task code
        // becomes a relation target as a string. Example: success [11] and failed [12] give
        // relations from nodeId to 11 and from nodeId to 12.
        List<Long> branches = new ArrayList<>(ListUtils.emptyIfNull(result.getSuccessNode()));
        branches.addAll(ListUtils.emptyIfNull(result.getFailedNode()));
        branches.forEach(code -> addRelation(workflowNode.getNodeId(), String.valueOf(code), RelationPackage.ReType.NODE));
    }
}
