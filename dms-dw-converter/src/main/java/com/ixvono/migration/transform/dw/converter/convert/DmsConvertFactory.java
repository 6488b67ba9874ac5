/*
 * Chooses the node converter for a DMS task type string. The string is first mapped to a
 * DmsNodeType; a string with no mapping stops conversion with a NODE_TYPE_NOT_FOUND exception. A
 * mapped type picks a dedicated converter for normal SQL, dependency check or Lindorm Spark, and
 * the default converter otherwise. Each call builds a new converter bound to the given task
 * context and workflow.
 */
package com.ixvono.migration.transform.dw.converter.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.DefaultNodeConvert;
import com.aliyun.migration.workflow.migration.common.type.DmsNodeType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmsConvertFactory extends AbstractConvertFactory {
    private final static Logger log = LoggerFactory.getLogger(DmsConvertFactory.class);

    /**
     * Adds no behavior of its own; the choice is left entirely to the parent factory.
     */
    @Override
    public AbstractConvert<List<WorkflowNode>> getCustomNodeConvert(TaskContext taskContext, WorkflowNode workflowNode, Workflow workflow){
        return super.getCustomNodeConvert(taskContext, workflowNode, workflow);
    }

    /**
     * Example: a string that maps to DEPENDENCY_CHECK yields a DependencyCheckNodeConvert that
     * will append relations to the given workflow.
     */
    public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext, Workflow workflow) {
        DmsNodeType dmsNodeType = getDmsNodeType(taskTypeStr);
        // An unknown type is logged here and in getDmsNodeType before the exception is thrown.
        if (dmsNodeType == null) {
            log.warn("not supported node type {}, use default convert", taskTypeStr);
            throw BwmException.asBwmException(BwmServiceErrorCode.NODE_TYPE_NOT_FOUND);
        }
        switch (dmsNodeType) {
            case NORMAL_SQL:
                return new NormalSqlNodeConvert(taskContext, workflow);
            case DEPENDENCY_CHECK:
                return new DependencyCheckNodeConvert(taskContext, workflow);
            case LINDORM_SPARK:
                return new LindormSparkNodeConvert(taskContext, workflow);
            // A known type with no dedicated converter goes through the default converter.
            default:
                return new DefaultNodeConvert(taskContext, workflow);
        }
    }

    /**
     * Returns null rather than throwing when the string has no matching type, leaving the decision
     * to the caller.
     */
    private DmsNodeType getDmsNodeType(String type) {
        DmsNodeType dmsNodeType = DmsNodeType.TypeOf(type);
        if (dmsNodeType == null) {
            log.error("get task dms node type error{}", type);
        }
        return dmsNodeType;
    }
}
