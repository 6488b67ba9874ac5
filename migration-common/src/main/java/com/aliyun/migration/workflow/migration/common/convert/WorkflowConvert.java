/*
 * Produces a converted workflow as an independent copy of the input, made through a Gson JSON
 * round trip, so later edits to the result leave the source untouched.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

/**
 * Converts a workflow's own data: a deep copy.
 */
public class WorkflowConvert extends AbstractConvert<Workflow> {

    public WorkflowConvert(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public Workflow convert(Workflow workflow) {
        // A null workflow, or one Gson cannot write or read back, gives null rather than an
        // exception, because deepCopy logs the error and swallows it.
        return BwmJsonUtil.deepCopy(workflow, Workflow.class);
    }
}
