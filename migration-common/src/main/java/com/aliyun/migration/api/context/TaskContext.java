package com.aliyun.migration.api.context;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import lombok.Data;

/**
 * What a host hands to a reader or converter for one task, and what they hand back.
 */
@Data
public class TaskContext {
    /** The reader's source: properties such as "source-file-path". */
    private Datasource readerDatasource;
    /** The source package (read, or given to a converter). */
    private WorkflowProjectPackage workflowProjectPackage;
    /** The package produced by the task. */
    private WorkflowProjectPackage targetWorkflowProjectPackage;
    /** The file the target package is exported to. */
    private String targetFilePackage;
    /** The BWM configuration as JSON text; may be blank. */
    private String bwmConfiguration;
    /** The folder holding the source package's resource files. */
    private String baseDirPath;
}
