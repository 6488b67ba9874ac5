/*
 * Converts a Spark task into one of two nodes. A SQL task becomes a SQL node whose type comes from
 * the mapping under key SPARK. Any other task becomes an EMR Spark node whose script is a
 * spark-submit line built from the task's settings, with references to the main jar and resources.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.spark.SparkParameters;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Spark节点转换: a Spark SQL task becomes a SQL node (sqlNodeTypeMapping of "SPARK"); any other an EMR
 * Spark node running spark-submit with the task's settings and resources.
 */
public class SparkNodeConvert extends AbstractDolphin3NodeConvert {

    public SparkNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SparkParameters p = parseParameters(workflowNode, SparkParameters.class);
        // The program type is matched ignoring case; a SQL task keeps its raw script and gets no
        // resource references.
        if ("SQL".equalsIgnoreCase(p.getProgramType())) {
            tgtworkflowNode.setNodeType(getSqlNodeType(workflowNode, "SPARK"));
            tgtworkflowNode.setScript(p.getRawScript());
            return;
        }
        List<String> args = new ArrayList<>();
        args.add("spark-submit");
        addArg(args, "--class", p.getMainClass());
        // Local mode gives --master local and no --deploy-mode. Any other mode runs on yarn and
        // passes the mode on, so cluster gives --master yarn --deploy-mode cluster.
        if ("local".equalsIgnoreCase(p.getDeployMode())) {
            args.add("--master local");
        } else {
            args.add("--master yarn");
            addArg(args, "--deploy-mode", p.getDeployMode());
        }
        addArg(args, "--driver-cores", p.getDriverCores());
        addArg(args, "--driver-memory", p.getDriverMemory());
        addArg(args, "--num-executors", p.getNumExecutors());
        addArg(args, "--executor-cores", p.getExecutorCores());
        addArg(args, "--executor-memory", p.getExecutorMemory());
        addArg(args, "--name", p.getAppName());
        addArg(args, "", p.getOthers());
        // A copy, so adding the main jar leaves the task's own resource list unchanged.
        List<ResourceInfo> resources = new ArrayList<>(ListUtils.emptyIfNull(p.getResourceList()));
        if (p.getMainJar() != null) {
            // The application jar follows all options and comes before the program arguments, as
            // spark-submit expects; its reference is placed first.
            addArg(args, "", p.getMainJar().getResourceName());
            resources.add(0, p.getMainJar());
        }
        addArg(args, "", p.getMainArgs());
        // Non-SQL tasks always become EMR Spark nodes, whatever the target engine setting.
        String nodeType = CodeProgramType.EMR_SPARK.name();
        tgtworkflowNode.setNodeType(nodeType);
        tgtworkflowNode.setScript(withResources(nodeType, String.join(" ", args), resources));
    }
}
