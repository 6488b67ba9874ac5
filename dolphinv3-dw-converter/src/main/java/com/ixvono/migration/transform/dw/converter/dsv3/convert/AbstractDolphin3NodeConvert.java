/*
 * Shared base for the DolphinScheduler v3 task converters. convert deep-copies the first source
 * node and hands the source and the copy to a subclass's convertNode. It then passes the copy to
 * supplyBaseMsg and returns it as a one-element list. Subclasses read task parameters from the
 * source script with parseParameters and pick target types from settings in the node conf map.
 * They build scripts with addArg and withResources, and record edges in the shared workflow with
 * addRelation.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;
import com.aliyun.dataworks.migrationx.domain.dataworks.utils.DataStudioCodeUtils;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.enums.EngineType;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migrationx.common.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The steps the DolphinScheduler v3 node converters share: one source node gives one target node, a
 * copy of the source whose type and script {@link #convertNode} sets, completed by supplyBaseMsg.
 */
public abstract class AbstractDolphin3NodeConvert extends AbstractNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(AbstractDolphin3NodeConvert.class);
    /**
     * Node conf key whose value, when it is a fastjson2 JSONObject, maps upper-case database types
     * to target node type names.
     */
    static final String SQL_NODE_TYPE_MAPPING = "workflow.converter.dolphinscheduler.sqlNodeTypeMapping";
    /**
     * Node conf key whose value, as a string, is compared with the EMR engine name to choose EMR
     * node types.
     */
    static final String TARGET_ENGINE_TYPE = "workflow.converter.target.engine.type";

    protected AbstractDolphin3NodeConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext);
        // Every converter built with the same Workflow adds its relations to this one object.
        this.workflow = workflow;
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // A null or empty input yields an empty list instead of an error.
        if (CollectionUtils.isEmpty(workflowNodes)) {
            log.warn("node convert workflowNodes is null");
            return new ArrayList<>();
        }
        // Only the first node is converted, and it always yields exactly one target node.
        WorkflowNode workflowNode = workflowNodes.get(0);
        // The copy carries every field of the source, so convertNode changes only what differs and
        // can still read the untouched source script.
        WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);
        if (Objects.isNull(tgtworkflowNode)) {
            log.error("deepcopy node failed {}", workflowNode.getNodeId());
            throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
        }
        convertNode(workflowNode, tgtworkflowNode);
        // supplyBaseMsg runs only after convertNode has set the target's type and script.
        supplyBaseMsg(tgtworkflowNode);
        List<WorkflowNode> tgtNodes = new ArrayList<>();
        tgtNodes.add(tgtworkflowNode);
        return tgtNodes;
    }

    /** Sets the target node's type and script from the source node's task parameters. */
    protected abstract void convertNode(WorkflowNode workflowNode, WorkflowNode tgtworkflowNode);

    protected <T> T parseParameters(WorkflowNode workflowNode, Class<T> type) {
        // The source script holds the task parameters as JSON. A null parse result stops the
        // conversion with NODE_CONVERT_FAILED, so subclasses never get null.
        T parameters = GsonUtils.fromJsonString(workflowNode.getScript(), TypeToken.get(type).getType());
        if (parameters == null) {
            log.error("no task parameters in node {}", workflowNode.getNodeId());
            throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
        }
        return parameters;
    }

    private Map<String, Object> nodeConf(WorkflowNode workflowNode) {
        // A missing conf map reads as empty, so each setting lookup returns null and the defaults
        // apply.
        return Optional.ofNullable(getNodeConfMap(workflowNode)).orElse(new HashMap<>());
    }

    protected boolean isEmrEngine(WorkflowNode workflowNode) {
        Object engine = nodeConf(workflowNode).get(TARGET_ENGINE_TYPE);
        // The match is exact and case-sensitive; any other value, or no value, selects the non-EMR
        // types.
        return engine != null && StringUtils.equals(engine.toString(), EngineType.EMR.getEngineName());
    }

    /**
     * The node type the sqlNodeTypeMapping setting gives the database type; without one, Hive SQL on
     * an EMR target and MaxCompute SQL otherwise.
     */
    protected String getSqlNodeType(WorkflowNode workflowNode, String dbType) {
        Object mapping = nodeConf(workflowNode).get(SQL_NODE_TYPE_MAPPING);
        // The mapping is used only when it is a JSONObject and dbType is not blank. Keys are
        // looked up upper-cased, so dbType mysql reads entry MYSQL; a blank mapped value falls
        // back to the default.
        if (mapping instanceof JSONObject && StringUtils.isNotBlank(dbType)) {
            String nodeType = ((JSONObject) mapping).getString(dbType.toUpperCase(Locale.ROOT));
            if (StringUtils.isNotBlank(nodeType)) {
                return nodeType;
            }
        }
        return isEmrEngine(workflowNode) ? CodeProgramType.EMR_HIVE.name() : CodeProgramType.ODPS_SQL.name();
    }

    protected String getShellNodeType(WorkflowNode workflowNode) {
        return isEmrEngine(workflowNode) ? CodeProgramType.EMR_SHELL.name() : CodeProgramType.DIDE_SHELL.name();
    }

    /** The code with a reference line for each named resource before it. */
    protected static String withResources(String nodeType, String code, List<ResourceInfo> resources) {
        List<String> names = new ArrayList<>();
        // Null entries, nameless resources and a null list add no names.
        ListUtils.emptyIfNull(resources).forEach(x -> {
            if (x != null && StringUtils.isNotBlank(x.getResourceName())) {
                names.add(x.getResourceName());
            }
        });
        // nodeType must name a CodeProgramType constant.
        return DataStudioCodeUtils.addResourceReference(CodeProgramType.valueOf(nodeType), code, names);
    }

    /** Adds "option value" to a command's arguments when the value is set. */
    protected static void addArg(List<String> args, String option, Object value) {
        // Null and blank values add nothing; an empty option adds the value alone. Example: option
        // --class with value Main adds "--class Main", and option "" with value Main adds "Main".
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            args.add(StringUtils.isEmpty(option) ? value.toString() : option + " " + value);
        }
    }

    /** Adds the relation to the target workflow unless it holds it already. */
    protected void addRelation(String from, String to, RelationPackage.ReType reType) {
        if (workflow.getNodeRelations() == null) {
            workflow.setNodeRelations(new ArrayList<>());
        }
        RelationPackage relation = new RelationPackage(from, to, reType);
        // Duplicates are judged by contains, so adding the same from, to and type twice keeps one
        // entry.
        if (!workflow.getNodeRelations().contains(relation)) {
            workflow.getNodeRelations().add(relation);
        }
    }
}
