/*
 * Picks the converter for one DolphinScheduler v3 task node. getCustomNodeConvert parses the
 * node's originScript as a TaskDefinition and copies its code, name, type, priority code and task
 * params onto the WorkflowNode. It then passes the type string to getNodeListConvert. That method
 * resolves the string to a DolphinV3NodeType and builds the matching converter with the same
 * context and workflow. A type that cannot be resolved, or that is not listed in the switch, gets
 * DefaultNodeConvert. getFileConvert supplies the converter for file resources.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.TaskDefinition;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.convert.DefaultNodeConvert;
import com.aliyun.migration.workflow.migration.common.type.DolphinV3NodeType;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: Dolphin3 节点转换工厂
 */
public class Dolphin3ConvertFactory extends AbstractConvertFactory {
    private static final Logger log = LoggerFactory.getLogger(Dolphin3ConvertFactory.class);
    /**
     * Any exception from DolphinV3NodeType.of becomes null, so getNodeListConvert can fall back to
     * the default converter instead of failing the whole conversion.
     */
    private DolphinV3NodeType getTaskType(String taskTypeStr){
        try {
            return DolphinV3NodeType.of(taskTypeStr);
        } catch (Exception e) {
            log.error("get taskType error");
            return null;
        }
    }

    public AbstractConvert<List<WorkflowNode>> getCustomNodeConvert(TaskContext taskContext, WorkflowNode workflowNode, Workflow workflow) {
        String originScript = workflowNode.getOriginScript();
        // originScript must hold a JSON TaskDefinition, and its task priority must be set, since
        // its code is read directly below.
        TaskDefinition taskDefinition = BwmJsonUtil.parseObject(originScript, TaskDefinition.class);
        String taskType = taskDefinition.getTaskType();
        // The numeric task code becomes the node id in text form; for example, code 123 gives the
        // id "123".
        workflowNode.setNodeId(String.valueOf(taskDefinition.getCode()));
        workflowNode.setNodeName(taskDefinition.getName());
        workflowNode.setNodeType(taskDefinition.getTaskType());
        workflowNode.setPriority(taskDefinition.getTaskPriority().getCode());
        // The node's script is replaced by the raw task params, so every converter chosen below
        // sees only the task parameters, not the full definition.
        workflowNode.setScript(taskDefinition.getTaskParams());
        return getNodeListConvert(taskType, taskContext, workflow);
    }

    /**
     * A new converter instance is built on every call; nothing is cached between nodes.
     */
    public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext, Workflow workflow) {
        DolphinV3NodeType taskType = getTaskType(taskTypeStr);
        // Null here covers both an unknown type string and a failed lookup; either way the node
        // still converts, through the default converter.
        if(taskType == null){
            log.warn("not supported thie tasktype {}, use default convert", taskTypeStr);
            return new DefaultNodeConvert(taskContext, workflow);
        }
        switch (taskType) {
            case PROCEDURE: // 存储过程
                return new ProcedureNodeConvert(taskContext, workflow);
            case SQL:// SQL
                return new SqlNodeConvert(taskContext, workflow);
            case PYTHON: // Python
                return new PythonNodeConvert(taskContext, workflow);
            case CONDITIONS: // 判断
                return new ConditionsNodeConvert(taskContext, workflow);
            case SUB_PROCESS:  // 子流程
                return new SubProcessNodeConvert(taskContext, workflow);
            case DEPENDENT: // dependent
                return new DependentNodeConvert(taskContext, workflow);

            case SHELL: // shell
                return new ShellNodeConvert(taskContext, workflow);
            case SWITCH:
                return new SwitchNodeConvert(taskContext, workflow);
            case HTTP:
                return new HttpNodeConvert(taskContext, workflow);
            case SPARK:
                return new SparkNodeConvert(taskContext, workflow);
            case MR:
                return new MrNodeConvert(taskContext, workflow);
            case HIVECLI:
                return new HiveCliNodeConvert(taskContext,workflow);
            case DATAX:
                return new DataxNodeConvert(taskContext, workflow);
            case SQOOP:
                return new SqoopNodeConvert(taskContext, workflow);
            case SEATUNNEL:
                return new SeatunnelNodeConvert(taskContext, workflow);
            case DYNAMIC:
                return new DynamicNodeConvert(taskContext, workflow);
            // Enum constants without a case of their own, such as any type added to
            // DolphinV3NodeType later, land here.
            default:
                return new DefaultNodeConvert(taskContext, workflow);
        }
    }

    public AbstractConvert<WorkflowFileResource> getFileConvert(TaskContext taskContext) {
        // Each call returns a fresh file converter bound to the given task context.
        return new Dolphin3FileConvert(taskContext);
    }



}
