package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;

/**
 * One conversion step of a task: a workflow, a list of nodes or a resource file.
 */
public abstract class AbstractConvert<T> {

    /**
     * Set once when the step is made.
     */
    protected TaskContext taskContext;

    protected AbstractConvert(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * Returns the converted value; the default steps return copies.
     */
    public abstract T convert(T source);
}
