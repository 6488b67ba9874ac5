/*
 * Converts a shell task into an EMR shell or default shell node, chosen by the engine setting. It
 * keeps the task's raw script and adds a reference line for each named resource.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell.ShellParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

/**
 * Shell节点转换: a shell node of the target engine with the script and its resource references.
 */
public class ShellNodeConvert extends AbstractDolphin3NodeConvert {

    public ShellNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        ShellParameters parameters = parseParameters(workflowNode, ShellParameters.class);
        String nodeType = getShellNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);
        // The chosen node type is also passed to withResources, so the reference lines match the
        // node's shell flavour.
        tgtworkflowNode.setScript(withResources(nodeType, parameters.getRawScript(), parameters.getResourceList()));
    }
}
