/*
 * Supplies a converter for the migration framework's AbstractConverter contract. The factory hook
 * builds a fresh AbstractConvertFactory on each call. Every initialization, conversion and export
 * hook returns null, whether for a whole package, one workflow, one node or one file resource.
 */
package com.ixvono.migration.transform.dw.airflow.module;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.AbstractConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;

import java.util.List;

public class Ariflow2DolphinV3Converter extends AbstractConverter {

    @Override
    public AbstractConvertFactory getConvertFactory() {
        // A new factory is built per call, so callers never share factory state.
        return new AbstractConvertFactory();
    }

    @Override
    public Converter init(TaskContext taskContext) {
        // Returns null rather than a Converter, so any caller that chains on the result must check
        // for null.
        return null;
    }

    @Override
    public WorkflowProjectPackage convertUseMx() {
        return null;
    }

    @Override
    public WorkflowProjectPackage convertSelf() {
        return null;
    }

    @Override
    public WorkflowProjectPackage convert() {
        return null;
    }

    @Override
    public Workflow convertSingleWorkflow(Workflow sourceWorkflow) {
        return null;
    }

    @Override
    public List<WorkflowNode> convertSingleNode(Workflow workflow, WorkflowNode workflowNode) {
        return null;
    }

    @Override
    public WorkflowFileResource convertSingleWorkflowFileResource(WorkflowFileResource sourceWorkflowFileResource) {
        return null;
    }

    @Override
    public String export() {
        return null;
    }
}
