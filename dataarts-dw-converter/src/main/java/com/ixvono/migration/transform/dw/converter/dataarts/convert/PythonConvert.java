/*
 * Converts Python nodes into PyODPS nodes by copying each input node and setting only its node
 * type. Script, properties and parameters pass through as copied.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(PythonConvert.class);

    public PythonConvert(TaskContext taskContext) {
        super(taskContext);
    }

    public PythonConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        // A null list yields an empty result, and the output keeps the input order. If
        // BwmJsonUtil.deepCopy returns null for any node, the error is logged with that node's
        // name and NODE_CONVERT_FAILED is thrown, so nodes converted earlier in the same call are
        // not returned.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            // Unlike ForEachJobConvert, supplyBaseMsg is not called and no custom property is
            // read.
            workflowNode.setNodeType(CodeProgramType.PYODPS.getName());
            res.add(workflowNode);
        });
        return res;
    }
}
