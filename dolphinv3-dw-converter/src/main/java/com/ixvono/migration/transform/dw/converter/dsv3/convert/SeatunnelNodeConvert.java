/*
 * Turns a SeaTunnel task into a shell node for the target engine. Its script calls the task's
 * startup script with the config, deploy mode and other options.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.seatunnel.SeatunnelParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * SeaTunnel节点转换: a shell node of the target engine running the task's start script on its config,
 * which is either written by the script itself (custom config) or the task's first resource.
 */
public class SeatunnelNodeConvert extends AbstractDolphin3NodeConvert {

    public SeatunnelNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SeatunnelParameters p = parseParameters(workflowNode, SeatunnelParameters.class);
        String script = "";
        String config = null;
        List<ResourceInfo> resources = null;
        // With a custom config, the script first writes the raw config to seatunnel_<nodeId>.conf
        // through a quoted heredoc, and no resource references are added.
        if (Boolean.TRUE.equals(p.getUseCustom())) {
            config = "seatunnel_" + workflowNode.getNodeId() + ".conf";
            script = "cat > " + config + " <<'SEATUNNEL_EOF'\n" + p.getRawScript() + "\nSEATUNNEL_EOF\n";
        } else if (CollectionUtils.isNotEmpty(p.getResourceList())) {
            resources = p.getResourceList();
            config = resources.get(0).getResourceName();
        }
        List<String> args = new ArrayList<>();
        args.add(p.getStartupScript());
        addArg(args, "--config", config);
        addArg(args, "--deploy-mode", p.getDeployMode());
        addArg(args, "", p.getOthers());
        String nodeType = getShellNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);
        // The heredoc part ends in a newline, so the command sits on its own line. Example: node
        // n1, startup seatunnel.sh and deploy mode cluster give the heredoc, then seatunnel.sh
        // --config seatunnel_n1.conf --deploy-mode cluster.
        tgtworkflowNode.setScript(withResources(nodeType, script + String.join(" ", args), resources));
    }
}
