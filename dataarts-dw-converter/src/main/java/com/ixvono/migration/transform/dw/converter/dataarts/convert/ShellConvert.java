/*
 * Deep-copies each node and, when it has arguments, prefixes its script with a "set --" line. It
 * then sets the type to DIDE_SHELL and completes the node with supplyBaseMsg. A null copy aborts
 * the whole conversion with NODE_CONVERT_FAILED.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps every Shell node to a shell node. The space-separated "arguments" DataArts passes to the
 * script become its positional parameters through a leading "set --" line.
 */
public class ShellConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(ShellConvert.class);

    public ShellConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            Object arguments = workflowNode.getCustomProperties() == null ? null
                : workflowNode.getCustomProperties().get("arguments");
            // Missing or blank arguments leave the script unchanged.
            if (arguments != null && StringUtils.isNotBlank(arguments.toString())) {
                // For example, arguments " a b " with script "echo $1" give "set -- a b\necho $1",
                // so $1 is "a" and $2 is "b". The arguments are inserted unquoted, so the shell's
                // own splitting and quoting apply to the text as written. A null script leaves
                // just the set line.
                workflowNode.setScript("set -- " + arguments.toString().trim() + "\n"
                    + StringUtils.defaultString(workflowNode.getScript()));
            }
            workflowNode.setNodeType(CodeProgramType.DIDE_SHELL.getName());
            supplyBaseMsg(workflowNode);
            res.add(workflowNode);
        });
        return res;
    }
}
