/*
 * Converts a SQL task into a node whose type the mapping gives for the task's database type. The
 * node keeps that database type and the datasource. Its script joins the pre-statements, the SQL
 * and the post-statements.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.sql.SqlParameters;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * SQL节点转换: the node type from the sqlNodeTypeMapping of the task's database type; the script is
 * the pre-statements, the SQL and the post-statements.
 */
public class SqlNodeConvert extends AbstractDolphin3NodeConvert {

    public SqlNodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    protected void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode) {
        SqlParameters parameters = parseParameters(workflowNode, SqlParameters.class);
        tgtworkflowNode.setNodeType(getSqlNodeType(workflowNode, parameters.getType()));
        tgtworkflowNode.setDbType(parameters.getType());
        tgtworkflowNode.setDatasourceId(String.valueOf(parameters.getDatasource()));
        List<String> statements = new ArrayList<>(ListUtils.emptyIfNull(parameters.getPreStatements()));
        statements.add(parameters.getSql());
        statements.addAll(ListUtils.emptyIfNull(parameters.getPostStatements()));
        // Statements are separated by a semicolon and a newline, and the last gets none. Example:
        // pre-statement set a=1 and SQL select 1 give set a=1; with select 1 on the next line.
        tgtworkflowNode.setScript(String.join(";\n", statements));
    }
}
