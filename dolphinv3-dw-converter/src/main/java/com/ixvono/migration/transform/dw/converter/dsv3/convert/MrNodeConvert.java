/*
 * Builds a one-line hadoop jar command from a MapReduce task's parameters. The command, with a
 * reference to the main jar, becomes the script of a shell node for the target engine.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.mr.MapReduceParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

/**
 * MapReduce节点转换: a shell node of the target engine running "hadoop jar" on the task's main jar.
 */
public class MrNodeConvert extends AbstractDolphin3NodeConvert {

    public MrNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        MapReduceParameters p = parseParameters(workflowNode, MapReduceParameters.class);
        List<String> args = new ArrayList<>();
        args.add("hadoop jar");
        // Arguments follow in this order: jar, main class, job name setting, other options,
        // program arguments; unset ones are skipped. Example: jar wc.jar, class WordCount, app wc
        // and args /in /out give hadoop jar wc.jar WordCount -D mapreduce.job.name=wc /in /out.
        addArg(args, "", p.getMainJar() == null ? null : p.getMainJar().getResourceName());
        addArg(args, "", p.getMainClass());
        addArg(args, "-D", p.getAppName() == null ? null : "mapreduce.job.name=" + p.getAppName());
        addArg(args, "", p.getOthers());
        addArg(args, "", p.getMainArgs());
        String nodeType = getShellNodeType(workflowNode);
        tgtworkflowNode.setNodeType(nodeType);
        tgtworkflowNode.setScript(withResources(nodeType, String.join(" ", args),
                p.getMainJar() == null ? null : List.of(p.getMainJar())));
    }
}
