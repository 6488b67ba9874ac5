package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;

import lombok.Data;

/**
 * A workflow: its nodes, the relations between them and its resource files.
 */
@Data
public class Workflow {
    private String workflowId;
    private String workflowName;
    private String projectId;
    private List<WorkflowNode> workflowNodes;
    /**
     * The converter makes this non-null on every target workflow, so node converts can add to it.
     */
    private List<RelationPackage> nodeRelations;
    private List<WorkflowFileResource> files;
}
