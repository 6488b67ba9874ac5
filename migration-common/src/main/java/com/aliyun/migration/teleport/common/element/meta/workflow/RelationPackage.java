package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An edge: "to" runs after "from".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelationPackage {
    /**
     * Ids of the two ends; reType tells whether each is a node or a workflow.
     */
    private String from;
    private String to;
    private ReType reType;

    public enum ReType {
        /** Between two nodes. */
        NODE,
        /** From a workflow to a node. */
        WORKFLOW_NODE,
        /** Between two workflows. */
        WORKFLOW
    }
}
