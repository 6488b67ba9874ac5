/*
 * Chooses the converter for a workflow and the converter for the nodes of one DataArts task type.
 * Task type strings are matched against DataArtsNodeType constant names. SQL-family types share
 * one converter, and Note, Dummy and DataQualityMonitor map to DefaultNodeConvert. Unrecognised
 * names fall back to DefaultNodeConvert as well.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.convert.DefaultNodeConvert;
import com.aliyun.migration.workflow.migration.common.type.DataArtsNodeType;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataArtsConvertFactory extends AbstractConvertFactory {
    /**
     * Returns a new DataArtsWorkflowConvert on every call.
     */
    public AbstractConvert<Workflow> getWorkflowConvert(TaskContext taskContext) {
        return new DataArtsWorkflowConvert(taskContext);
    }

    /**
     * Example: "DLISpark" gives DLISparkConvert, "HiveSQL" and "DLISQL" both give SqlConvert,
     * while "dlispark" matches no constant and gets DefaultNodeConvert.
     */
    public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext, Workflow workflow) {
        DataArtsNodeType taskType = getTaskType(taskTypeStr);
        if (taskType == null) {
            // The second placeholder is filled with the workflow id, not the task type.
            log.warn("[convert-fail] {} not supported this tasktype {}, use default convert", taskTypeStr, workflow.getWorkflowId());
            return new DefaultNodeConvert(taskContext, workflow);
        }

        AbstractNodeConvert convert;
        switch (taskType) {
            case HiveSQL:
            case SparkSQL:
            case DWSSQL:
            case DLISQL:
            case RDSSQL:
                convert = new SqlConvert(taskContext, workflow);
                break;
            case MRSSpark:
                convert = new SparkConvert(taskContext, workflow);
                break;
            case DLISpark:
                convert = new DLISparkConvert(taskContext, workflow);
                break;
            case Note:
                convert = new DefaultNodeConvert(taskContext, workflow);
                break;
            case Shell:
                convert = new ShellConvert(taskContext, workflow);
                break;
            case DLFSubJob:
                convert = new DLFSubJobConvert(taskContext, workflow);
                break;
            case Dummy:
            case DataQualityMonitor:
                convert = new DefaultNodeConvert(taskContext, workflow);
                break;
            case RESTAPI:
                convert = new RestApiConvert(taskContext, workflow);
                break;
            case CDMJob:
                convert = new CdmConvert(taskContext, workflow);
                break;
            case Python:
                convert = new PythonConvert(taskContext, workflow);
                break;
            case ForEachJob:
                convert = new ForEachJobConvert(taskContext, workflow);
                break;
            // Reached only for constants that have no case above; unlike an unknown string, this
            // fails the conversion instead of falling back.
            default:
                throw new IllegalStateException("unknown DataArts node type: " + taskType);
        }

        return convert;
    }

    /**
     * valueOf needs an exact, case-sensitive constant name; a null or unmatched string throws, is
     * logged here and becomes null so that the caller can fall back to the default converter.
     */
    private DataArtsNodeType getTaskType(String taskTypeStr) {
        try {
            return DataArtsNodeType.valueOf(taskTypeStr);
        } catch (Exception e) {
            log.error("get taskType error");
        }

        return null;
    }
}
