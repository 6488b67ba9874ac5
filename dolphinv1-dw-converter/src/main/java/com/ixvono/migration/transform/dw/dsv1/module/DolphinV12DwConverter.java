package com.ixvono.migration.transform.dw.dsv1.module;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.enums.Priority;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.DataworksConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.JsonArray;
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
        // Only getCustomNodeConvert is overridden; the rest of the behaviour comes from the v3
        // factory.
        return new Dolphin3ConvertFactory() {
            @Override
            public AbstractConvert<List<WorkflowNode>> getCustomNodeConvert(TaskContext taskContext, WorkflowNode workflowNode, Workflow workflow) {
                // The origin script holds the v1 task JSON. If it cannot be parsed or has no
                // "type", the node fails to convert.
                JsonObject task = GsonUtils.fromJsonString(workflowNode.getOriginScript(), JsonObject.class);
                if (task == null || !task.has("type")) {
                    log.error("node {} has no v1 task definition", workflowNode.getNodeId());
                    throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
                }
                String taskType = task.get("type").getAsString();
                // The node ID and name are replaced by the v1 task's, so the relations built in
                // toV3 and the later conversion use v1 IDs.
                workflowNode.setNodeId(text(task.get("id")));
                workflowNode.setNodeName(text(task.get("name")));
                workflowNode.setNodeType(taskType);
                if (task.has("taskInstancePriority")) {
                    // A priority name that is not a constant of the v3 Priority enum makes valueOf
                    // throw IllegalArgumentException.
                    workflowNode.setPriority(Priority.valueOf(task.get("taskInstancePriority").getAsString()).getCode());
                }
                JsonElement params = task.get("params");
                if (params != null && params.isJsonObject()) {
                    // This must run before the script is set below, because toV3 adds fields to
                    // params and those fields have to be serialized into the script.
                    toV3(task, params.getAsJsonObject(), taskContext, workflow);
                }
                // Without params the script becomes null; params that are not an object are kept
                // as their JSON text.
                workflowNode.setScript(text(params));
                return getNodeListConvert(taskType, taskContext, workflow);
            }
        };
    }

    /**
     * Puts what a v1 sub-process, dependent or conditions task holds where the v3 converter reads it:
     * the called workflow's id as its code, a dependence on all of a workflow's tasks as a v3
     * dependence on that workflow; the v3 converters take task codes, so a dependence on a named
     * task and the branches of a conditions task become relations to the nodes of those names here.
     */
    private static void toV3(JsonObject task, JsonObject params, TaskContext taskContext, Workflow workflow) {
        String taskType = task.get("type").getAsString();
        String id = text(task.get("id"));
        if ("SUB_PROCESS".equals(taskType)) {
            // The same JSON element is added under the v3 key, and processDefinitionId is kept. If
            // processDefinitionId is absent, Gson stores a JSON null code.
            params.add("processDefinitionCode", params.get("processDefinitionId"));
        } else if ("DEPENDENT".equals(taskType) && task.has("dependence")) {
            JsonArray items = new JsonArray();
            // The items of every v1 dependTaskList entry are flattened into a single v3 model.
            task.getAsJsonObject("dependence").getAsJsonArray("dependTaskList").forEach(model ->
                    model.getAsJsonObject().getAsJsonArray("dependItemList").forEach(element -> {
                        JsonObject item = element.getAsJsonObject();
                        String depTasks = text(item.get("depTasks"));
                        // Only a dependence on "ALL" becomes a v3 dependence item. A named task
                        // becomes a relation from that task, looked up in workflow definitionId,
                        // to this node.
                        if ("ALL".equals(depTasks)) {
                            JsonObject v3Item = new JsonObject();
                            v3Item.add("definitionCode", item.get("definitionId"));
                            items.add(v3Item);
                        } else {
                            addRelation(workflow, taskId(taskContext, text(item.get("definitionId")), depTasks), id);
                        }
                    }));
            JsonObject model = new JsonObject();
            model.add("dependItemList", items);
            JsonArray models = new JsonArray();
            models.add(model);
            JsonObject dependence = new JsonObject();
            dependence.add("dependTaskList", models);
            // Replaces any dependence that params already holds.
            params.add("dependence", dependence);
        } else if ("CONDITIONS".equals(taskType) && task.has("conditionResult")) {
            JsonObject result = task.getAsJsonObject("conditionResult");
            for (String branch : List.of("successNode", "failedNode")) {
                if (result.has(branch)) {
                    // Each branch task is looked up by name in this node's own workflow, and the
                    // relation runs from the conditions node to it.
                    result.getAsJsonArray(branch).forEach(name -> addRelation(workflow, id, taskId(taskContext, workflow.getWorkflowId(), name.getAsString())));
                }
            }
        }
    }

    /** The id of the v1 task of that name in the source workflow of that id, or null. */
    private static String taskId(TaskContext taskContext, String workflowId, String taskName) {
        // Nodes whose origin script does not parse are skipped; the first task with a matching
        // name wins.
        return taskContext.getWorkflowProjectPackage().getWorkflowList().stream()
                .filter(wf -> wf.getWorkflowId().equals(workflowId))
                .flatMap(wf -> wf.getWorkflowNodes().stream())
                .map(node -> GsonUtils.fromJsonString(node.getOriginScript(), JsonObject.class))
                .filter(t -> t != null && taskName.equals(text(t.get("name"))))
                .map(t -> text(t.get("id")))
                .findFirst().orElse(null);
    }

    private static void addRelation(Workflow workflow, String from, String to) {
        // A missing end is logged and the relation dropped; no exception is thrown.
        if (from == null || to == null) {
            log.warn("no v1 task for the relation {} -> {}", from, to);
            return;
        }
        // The relation list must already exist here. Unlike the v3 base class's addRelation, there
        // is no duplicate check.
        workflow.getNodeRelations().add(new RelationPackage(from, to, RelationPackage.ReType.NODE));
    }

    /** A string value as it is, an object or array as its JSON text. */
    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // For example, "abc" gives abc, 5 gives "5", and {"a":1} gives {"a":1}.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
