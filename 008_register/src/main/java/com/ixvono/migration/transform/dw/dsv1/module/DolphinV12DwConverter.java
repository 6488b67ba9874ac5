package com.ixvono.migration.transform.dw.dsv1.module;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.enums.Priority;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvono.migration.transform.dw.converter.dsv3.convert.Dolphin3ConvertFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DolphinScheduler v1 to DataWorks: each node's origin script is a v1 task ("type", "name", "id",
 * "params", "taskInstancePriority"); these are put on the node as the v3 factory puts a task
 * definition's, and the node goes to the v3 node converter of its type.
 */
public class DolphinV12DwConverter extends DataworksConverter {
    private static final Logger log = LoggerFactory.getLogger(DolphinV12DwConverter.class);

    @Override
    public AbstractConvertFactory getConvertFactory() {
        return new Dolphin3ConvertFactory() {
            @Override
            public AbstractConvert<List<WorkflowNode>> getCustomNodeConvert(TaskContext taskContext, WorkflowNode workflowNode, Workflow workflow) {
                JsonObject task = GsonUtils.fromJsonString(workflowNode.getOriginScript(), JsonObject.class);
                if (task == null || !task.has("type")) {
                    log.error("node {} has no v1 task definition", workflowNode.getNodeId());
                    throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
                }
                String taskType = task.get("type").getAsString();
                workflowNode.setNodeId(text(task.get("id")));
                workflowNode.setNodeName(text(task.get("name")));
                workflowNode.setNodeType(taskType);
                if (task.has("taskInstancePriority")) {
                    workflowNode.setPriority(Priority.valueOf(task.get("taskInstancePriority").getAsString()).getCode());
                }
                workflowNode.setScript(text(task.get("params")));
                return getNodeListConvert(taskType, taskContext, workflow);
            }
        };
    }

    /** A string value as it is, an object or array as its JSON text. */
    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
