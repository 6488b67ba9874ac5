package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

/**
 * Heads and tails of a workflow's DAG, counting only relations between two of its own nodes.
 */
public final class BwmDAGUtil {

    private BwmDAGUtil() {
    }

    /** Ids of the nodes no node of the workflow runs before, in node order. */
    public static List<String> findHeadNodeIds(Workflow workflow) {
        return nodesNotReached(workflow, RelationPackage::getTo, RelationPackage::getFrom);
    }

    /** Ids of the nodes no node of the workflow runs after, in node order. */
    public static List<String> findTailNodeIds(Workflow workflow) {
        return nodesNotReached(workflow, RelationPackage::getFrom, RelationPackage::getTo);
    }

    private static List<String> nodesNotReached(Workflow workflow, Function<RelationPackage, String> end,
                                                Function<RelationPackage, String> otherEnd) {
        List<String> nodeIds = ListUtils.emptyIfNull(workflow.getWorkflowNodes()).stream()
                .map(WorkflowNode::getNodeId).collect(Collectors.toList());
        Set<String> reached = ListUtils.emptyIfNull(workflow.getNodeRelations()).stream()
                .filter(r -> nodeIds.contains(otherEnd.apply(r)))
                .map(end).collect(Collectors.toSet());
        return nodeIds.stream().filter(id -> !reached.contains(id)).collect(Collectors.toList());
    }
}
