/*
 * The reader's context lives in one protected field. setTaskContext replaces the reference it
 * holds without making a copy.
 */
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;

/**
 * Base of readers: holds the task's context.
 */
public abstract class AbstractReader implements Reader {

    protected TaskContext taskContext;

    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }
}
