/*
 * Chooses a PyODPS node for a Python task, or an EMR shell node on an EMR target. The raw script
 * is stored with references to the task's resources.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.python.PythonParameters;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

/**
 * Python节点转换: a PyODPS node, or on an EMR target a shell node that runs the script with python.
 */
public class PythonNodeConvert extends AbstractDolphin3NodeConvert {

    public PythonNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        PythonParameters parameters = parseParameters(workflowNode, PythonParameters.class);
        String script = parameters.getRawScript();
        String nodeType = CodeProgramType.PYODPS.name();
        if (isEmrEngine(workflowNode)) {
            nodeType = CodeProgramType.EMR_SHELL.name();
            // The quoted heredoc delimiter stops the shell from expanding $ and backquotes in the
            // Python code, so python gets the script unchanged.
            script = "python <<'PYTHON_EOF'\n" + script + "\nPYTHON_EOF";
        }
        tgtworkflowNode.setNodeType(nodeType);
        // Resource references are added for both node types, using the type chosen above.
        tgtworkflowNode.setScript(withResources(nodeType, script, parameters.getResourceList()));
    }
}
