package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.List;

/**
 * Gives the conversion steps of a converter. This one copies workflows, files and nodes as they
 * are; a converter's own factory replaces the steps it handles.
 */
public class AbstractConvertFactory {

    /**
     * A new step each call, copying the whole workflow.
     */
    public AbstractConvert<Workflow> getWorkflowConvert(TaskContext taskContext) {
        return new WorkflowConvert(taskContext);
    }

    /** The node convert for the node's own type. */
    public AbstractConvert<List<WorkflowNode>> getCustomNodeConvert(TaskContext taskContext, WorkflowNode workflowNode, Workflow workflow) {
        // The node's type picks the step; here every type gets the copying step.
        return getNodeListConvert(workflowNode.getNodeType(), taskContext, workflow);
    }

    /**
     * A subclass overrides this to choose a step by type.
     */
    public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext, Workflow workflow) {
        return new DefaultNodeConvert(taskContext, workflow);
    }

    public AbstractConvert<WorkflowFileResource> getFileConvert(TaskContext taskContext) {
        // A new step each call; the copy leaves the source file untouched.
        return new AbstractConvert<>(taskContext) {
            @Override
            public WorkflowFileResource convert(WorkflowFileResource file) {
                return BwmJsonUtil.deepCopy(file, WorkflowFileResource.class);
            }
        };
    }
}
