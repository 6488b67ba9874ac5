/*
 * Turns a list of nodes into their copies, in the same order, one copy for each node.
 * AbstractConvertFactory returns this convert for every node type unless a subclass of the factory
 * overrides getNodeListConvert.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Converts nodes no dedicated convert handles: each becomes a copy of itself.
 */
public class DefaultNodeConvert extends AbstractNodeConvert {

    public DefaultNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        // A null list gives an empty result.
        for (WorkflowNode node : ListUtils.emptyIfNull(workflowNodes)) {
            WorkflowNode copy = BwmJsonUtil.deepCopy(node, WorkflowNode.class);
            // A failed copy stops the whole conversion instead of dropping the node, e.g.
            // "NODE_CONVERT_FAILED: copy of node n1 failed".
            if (copy == null) {
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED, "copy of node " + node.getNodeId() + " failed");
            }
            res.add(copy);
        }
        return res;
    }
}
