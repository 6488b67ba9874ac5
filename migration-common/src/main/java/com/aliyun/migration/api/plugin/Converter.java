package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

/**
 * A plugin converting the context's source package into a target package and exporting it.
 */
public interface Converter {

    /**
     * Gives the context every later call reads; call it before converting or exporting.
     */
    Converter init(TaskContext taskContext);

    WorkflowProjectPackage convertUseMx();

    WorkflowProjectPackage convertSelf();

    WorkflowProjectPackage convert();

    Workflow convertSingleWorkflow(Workflow sourceWorkflow);

    /**
     * One source node may become several target nodes or none, hence a list.
     */
    List<WorkflowNode> convertSingleNode(Workflow workflow, WorkflowNode workflowNode);

    WorkflowFileResource convertSingleWorkflowFileResource(WorkflowFileResource sourceWorkflowFileResource);

    /** Writes the target package and returns where it went. */
    String export();
}
