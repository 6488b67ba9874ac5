package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * A resource file of a workflow.
 */
@Data
public class WorkflowFileResource {
    /**
     * Kept by the default file convert, which copies every field.
     */
    private String fileId;
    private String name;
    private String fileType;
    private String folder;
    /** Where the file's content lies on disk. */
    private String path;
    private String projectId;
}
