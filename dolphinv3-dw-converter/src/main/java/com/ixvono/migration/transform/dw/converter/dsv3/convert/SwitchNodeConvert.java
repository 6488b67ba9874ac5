/*
 * Converts a DolphinScheduler v3 switch task into a virtual node and draws a NODE relation from it
 * to each branch target. Parameters are parsed from the source node and the target type is set,
 * then each case's next node and the default next node are linked through addBranch.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.switchtask.SwitchParameters;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import org.apache.commons.collections4.ListUtils;

/**
 * Switch节点转换: a virtual node; the task of each case, and the default one, run after it.
 */
public class SwitchNodeConvert extends AbstractDolphin3NodeConvert {

    public SwitchNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SwitchParameters parameters = parseParameters(workflowNode, SwitchParameters.class);
        tgtworkflowNode.setNodeType(CodeProgramType.VIRTUAL.getName());
        SwitchParameters.SwitchResult result = parameters.getSwitchResult();
        // The type is already set at this point, so a switch with no result still becomes a
        // virtual node, just without outgoing relations.
        if (result == null) {
            return;
        }
        ListUtils.emptyIfNull(result.getDependTaskList()).forEach(branch -> addBranch(workflowNode, branch.getNextNode()));
        addBranch(workflowNode, result.getNextNode());
    }

    /**
     * The relation goes from the source node's id to the target id as a string, so next node 42
     * becomes "42". A null target adds nothing.
     */
    private void addBranch(WorkflowNode workflowNode, Long nextNode) {
        if (nextNode != null) {
            addRelation(workflowNode.getNodeId(), String.valueOf(nextNode), RelationPackage.ReType.NODE);
        }
    }
}
