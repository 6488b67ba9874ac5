package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;

/**
 * Base of converters: holds the task's context and names the factory of the converter's parts.
 */
public abstract class AbstractConverter implements Converter {

    protected TaskContext taskContext;

    /**
     * DataworksConverter calls this for every workflow, node and file, so each call may return a
     * new factory.
     */
    public abstract AbstractConvertFactory getConvertFactory();
}
