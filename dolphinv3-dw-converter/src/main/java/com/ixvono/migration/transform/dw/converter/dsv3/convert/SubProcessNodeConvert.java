package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.subprocess.SubProcessParameters;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

/**
 * 子流程节点转换: a sub-process node whose script is the code of the workflow it calls, as the dynamic
 * node's expansions carry it; the call is kept as a relation from this workflow to that one.
 */
public class SubProcessNodeConvert extends AbstractDolphin3NodeConvert {

    public SubProcessNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SubProcessParameters parameters = parseParameters(workflowNode, SubProcessParameters.class);
        // The script and the relation use this same string, so both point at the same workflow.
        String subWorkflowId = String.valueOf(parameters.getProcessDefinitionCode());
        tgtworkflowNode.setNodeType(CodeProgramType.SUB_PROCESS.name());
        tgtworkflowNode.setScript(subWorkflowId);
        // The relation runs from this workflow to the called one.
        addRelation(workflow.getWorkflowId(), subWorkflowId, RelationPackage.ReType.WORKFLOW);
    }
}
