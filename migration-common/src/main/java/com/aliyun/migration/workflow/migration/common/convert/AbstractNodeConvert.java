package com.aliyun.migration.workflow.migration.common.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmRegexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of node converts: a list of source nodes becomes a list of target nodes of the workflow
 * being built. Reads the task's BWM configuration and its "self" part when made.
 */
public abstract class AbstractNodeConvert extends AbstractConvert<List<WorkflowNode>> {

    /** Self keys: the resource group and the map from source to target owners. */
    public static final String RESOURCE_GROUP = "workflow.resource.group";
    public static final String OWNER_MAPPING = "workflow.owner.mapping";

    protected Workflow workflow;
    protected BwmConfiguration bwmConfiguration;
    protected Map<String, Object> selfConfMap;

    protected AbstractNodeConvert(TaskContext taskContext) {
        super(taskContext);
        // The configuration is read each time a convert is made, which the default factory does
        // per node.
        this.bwmConfiguration = BwmConfiguration.from(taskContext.getBwmConfiguration());
        this.selfConfMap = bwmConfiguration.getMap("self", new HashMap<>());
    }

    protected AbstractNodeConvert(TaskContext taskContext, Workflow workflow) {
        this(taskContext);
        this.workflow = workflow;
    }

    /**
     * Fills what every target node carries: the resource group (the node's settings before
     * "self") unless the node has one, and the owner mapped by "workflow.owner.mapping".
     */
    public void supplyBaseMsg(WorkflowNode workflowNode) {
        if (workflowNode.getCustomProperties() == null) {
            workflowNode.setCustomProperties(new HashMap<>());
        }
        // getOrDefault: a node rule that sets the key to null hides the "self" value, leaving no
        // group.
        Object group = getNodeConfMap(workflowNode).getOrDefault(RESOURCE_GROUP, selfConfMap.get(RESOURCE_GROUP));
        if (group != null && StringUtils.isNotBlank(group.toString())) {
            // A group already on the node wins; a blank group is never written.
            workflowNode.getCustomProperties().putIfAbsent(RESOURCE_GROUP, group.toString());
        }
        Map<String, String> ownerMapping = getOwnerMapping(bwmConfiguration);
        // An owner missing from the mapping is kept; a null owner is never mapped.
        if (ownerMapping.containsKey(workflowNode.getOwner())) {
            // A mapping to null clears the owner.
            workflowNode.setOwner(ownerMapping.get(workflowNode.getOwner()));
        }
    }

    /**
     * The settings of the first "self.conf" rule that names the node, trying in turn: a rule for
     * "all", one naming the node's name or id, one whose pattern matches the name, one for
     * "normal". Empty if none does.
     */
    public Map<String, Object> getNodeConfMap(WorkflowNode workflowNode) {
        Map<List<String>, Map<String, Object>> rules = readConfRules();
        // Tier order beats rule order: an "all" rule wins over one naming the node, wherever it
        // stands; within a tier the first rule wins.
        List<Predicate<List<String>>> tiers = List.of(
                keys -> keys.contains("all"),
                keys -> keys.contains(workflowNode.getNodeName()) || keys.contains(workflowNode.getNodeId()),
                keys -> keys.stream().anyMatch(key -> BwmRegexUtil.match(key, workflowNode.getNodeName())),
                keys -> keys.contains("normal"));
        for (Predicate<List<String>> tier : tiers) {
            for (Map.Entry<List<String>, Map<String, Object>> rule : rules.entrySet()) {
                if (tier.test(rule.getKey())) {
                    // A matching rule without settings ends the search with an empty map; later
                    // tiers are not tried.
                    return rule.getValue() == null ? new HashMap<>() : rule.getValue();
                }
            }
        }
        return new HashMap<>();
    }

    /** Rules of "self.conf" in order: the trimmed names of "nodes" to "rule.settings". */
    private Map<List<String>, Map<String, Object>> readConfRules() {
        Map<List<String>, Map<String, Object>> rules = new LinkedHashMap<>();
        Object conf = selfConfMap.get("conf");
        // Anything but an array under "conf" gives no rules.
        if (conf instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) conf).size(); i++) {
                JSONObject item = ((JSONArray) conf).getJSONObject(i);
                List<String> keys = new ArrayList<>();
                // E.g. "a, b,,c" gives [a, b, c]; a rule without "nodes" gets an empty list and
                // never matches.
                for (String key : StringUtils.defaultString(item.getString("nodes")).split(",")) {
                    if (StringUtils.isNotBlank(key)) {
                        keys.add(key.trim());
                    }
                }
                JSONObject rule = item.getJSONObject("rule");
                // Two rules with the same names: the later one's settings take the earlier one's
                // place in order.
                rules.put(keys, rule == null ? null : rule.getJSONObject("settings"));
            }
        }
        return rules;
    }

    /** The node as the code of an EMR node: its type and its command line as parameters. */
    public String wfToEmrCode(WorkflowNode workflowNode) {
        JSONObject code = new JSONObject();
        code.put("type", workflowNode.getNodeType());
        code.put("parameters", workflowNode.getScript());
        return code.toJSONString();
    }

    /** Source owner to target owner, from "self" -> "workflow.owner.mapping"; empty if unset. */
    public Map<String, String> getOwnerMapping(BwmConfiguration configuration) {
        Map<String, String> mapping = new HashMap<>();
        Object self = configuration.get("self");
        // Read from the raw "self" entry, not selfConfMap; anything but a JSONObject there gives
        // an empty mapping.
        Object owners = self instanceof JSONObject ? ((JSONObject) self).getJSONObject(OWNER_MAPPING) : null;
        if (owners instanceof Map) {
            ((Map<?, ?>) owners).forEach((k, v) -> mapping.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return mapping;
    }
}
