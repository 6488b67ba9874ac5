package com.aliyun.migration.api.plugin;

import com.alibaba.cola.dto.Response;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

/**
 * A plugin reading a source into a workflow package.
 */
public interface Reader {

    Reader init(TaskContext taskContext);

    Response preCheck(Datasource datasource);

    /**
     * Reads the whole source at once; any failure goes to the caller.
     */
    WorkflowProjectPackage read() throws Exception;
}
