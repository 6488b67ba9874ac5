/*
 * Deep-copies each node, reads a CDM job definition from its script, and replaces the script with
 * a DI job JSON holding a Reader and a Writer step joined by one hop plus a speed setting. The
 * node type becomes DI and supplyBaseMsg completes the node. Concurrency defaults to 1 and is
 * taken from "throttlingConfig.numExtractors" in the job's "driver-config-values" when that value
 * is numeric. A null copy aborts the whole conversion with NODE_CONVERT_FAILED.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts CDM job nodes into data-integration nodes whose script is a DI job (reader, writer, one
 * hop). When the script holds the CDM job definition ({"jobs":[...]} or one job), the job named by
 * "jobName" (else the first) fills the steps: link name -> datasource, connector name without
 * "-connector" -> step type, each "...JobConfig.x" input -> parameter x, schemaName.tableName ->
 * table, "&"-separated columnList -> column, whereClause -> where. Without a definition the steps
 * stay empty.
 */
public class CdmConvert extends AbstractNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(CdmConvert.class);

    public CdmConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();
        // A null node list gives an empty result.
        Optional.ofNullable(workflowNodes).orElse(new ArrayList<>()).forEach(x -> {
            WorkflowNode workflowNode = BwmJsonUtil.deepCopy(x, WorkflowNode.class);
            if (Objects.isNull(workflowNode)) {
                log.error("convert node failed,{}", x.getNodeName());
                // Throwing here stops the whole conversion, not just this node.
                throw BwmException.asBwmException(BwmServiceErrorCode.NODE_CONVERT_FAILED);
            }
            // A missing "jobName" stays null, and findJob then takes the first job.
            Object jobName = workflowNode.getCustomProperties() == null ? null
                : workflowNode.getCustomProperties().get("jobName");
            JSONObject cdmJob = findJob(workflowNode.getScript(), jobName);
            // Both steps exist with an empty stepType even when no definition is found, so the DI
            // JSON always has two steps.
            JSONObject reader = step("Reader", "reader");
            JSONObject writer = step("Writer", "writer");
            JSONObject speed = new JSONObject();
            speed.put("concurrent", 1);
            if (cdmJob != null) {
                fillStep(reader, cdmJob, "from");
                fillStep(writer, cdmJob, "to");
                // A missing "driver-config-values" yields an empty map, so get returns null here.
                String extractors = inputs(cdmJob.getJSONObject("driver-config-values"))
                    .get("throttlingConfig.numExtractors");
                // isNumeric accepts only digits. For example, "4" sets concurrent to 4, while
                // null, "", "-1" or "2.5" leave it at 1.
                if (StringUtils.isNumeric(extractors)) {
                    speed.put("concurrent", Integer.parseInt(extractors));
                }
            } else {
                log.warn("[{}] no definition of cdm job {}, please fill the di steps", workflowNode.getNodeName(), jobName);
            }
            JSONArray steps = new JSONArray();
            steps.add(reader);
            steps.add(writer);
            JSONObject hop = new JSONObject();
            // These names must equal the step names "Reader" and "Writer" given in step().
            hop.put("from", "Reader");
            hop.put("to", "Writer");
            JSONArray hops = new JSONArray();
            hops.add(hop);
            JSONObject order = new JSONObject();
            order.put("hops", hops);
            JSONObject setting = new JSONObject();
            setting.put("speed", speed);
            JSONObject di = new JSONObject();
            di.put("type", "job");
            di.put("version", "2.0");
            di.put("steps", steps);
            di.put("setting", setting);
            di.put("order", order);
            workflowNode.setScript(di.toJSONString());
            workflowNode.setNodeType(CodeProgramType.DI.getName());
            supplyBaseMsg(workflowNode);
            res.add(workflowNode);
        });
        return res;
    }

    private JSONObject findJob(String script, Object jobName) {
        // A blank script means no definition, so the steps stay empty.
        if (StringUtils.isBlank(script)) {
            return null;
        }
        JSONObject json;
        try {
            json = JSONObject.parseObject(script);
        } catch (Exception e) {
            log.warn("cdm job definition is not json: {}", script);
            return null;
        }
        JSONArray jobs = json.getJSONArray("jobs");
        if (jobs == null) {
            // Without a "jobs" array, a single job is recognised only by its "from-link-name" key;
            // any other object gives null.
            return json.containsKey("from-link-name") ? json : null;
        }
        for (int i = 0; i < jobs.size(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            // Names are compared as strings, so a jobName of 42 matches "name":"42". With no
            // jobName, the first entry is returned.
            if (jobName == null || jobName.toString().equals(job.getString("name"))) {
                return job;
            }
        }
        // When no job has that name, the node is treated like one without a definition.
        return null;
    }

    private static JSONObject step(String name, String category) {
        JSONObject step = new JSONObject();
        step.put("stepType", "");
        step.put("name", name);
        step.put("category", category);
        step.put("parameter", new JSONObject());
        return step;
    }

    private static void fillStep(JSONObject step, JSONObject job, String side) {
        // For example, "mysql-connector" becomes "mysql"; a missing connector name gives "".
        step.put("stepType", StringUtils.removeEnd(StringUtils.defaultString(job.getString(side + "-connector-name")), "-connector"));
        JSONObject parameter = step.getJSONObject("parameter");
        String link = job.getString(side + "-link-name");
        if (link != null) {
            // Hyphens become underscores, so "my-link-1" becomes "my_link_1".
            parameter.put("datasource", link.replace("-", "_"));
        }
        String schema = null;
        String table = null;
        for (Map.Entry<String, String> input : inputs(job.getJSONObject(side + "-config-values")).entrySet()) {
            // The key is the text after the first dot, so "fromJobConfig.tableName" gives
            // "tableName". An input name without a dot gives "".
            String key = StringUtils.substringAfter(input.getKey(), ".");
            if ("schemaName".equals(key)) {
                schema = input.getValue();
            } else if ("tableName".equals(key)) {
                table = input.getValue();
            } else if ("whereClause".equals(key)) {
                parameter.put("where", input.getValue());
            } else if ("columnList".equals(key)) {
                JSONArray columns = new JSONArray();
                // StringUtils.split drops empty pieces, so "a & &b" gives ["a", "b"].
                for (String column : StringUtils.split(input.getValue(), '&')) {
                    columns.add(column.trim());
                }
                parameter.put("column", columns);
            } else {
                // Any other input is copied under its short key; a later input with the same short
                // key overwrites it.
                parameter.put(key, input.getValue());
            }
        }
        // A schema without a table adds nothing.
        if (table != null) {
            JSONArray tables = new JSONArray();
            // Schema "public" with table "t1" gives ["public.t1"]; a blank schema gives ["t1"].
            tables.add(StringUtils.isBlank(schema) ? table : schema + "." + table);
            parameter.put("table", tables);
        }
    }

    /** Inputs of a CDM "...-config-values" object, name -> value, in order. */
    private static Map<String, String> inputs(JSONObject configValues) {
        Map<String, String> res = new LinkedHashMap<>();
        JSONArray configs = configValues == null ? null : configValues.getJSONArray("configs");
        // The loop conditions allow a missing "configs" array or a missing "inputs" array.
        for (int i = 0; configs != null && i < configs.size(); i++) {
            JSONArray inputs = configs.getJSONObject(i).getJSONArray("inputs");
            for (int j = 0; inputs != null && j < inputs.size(); j++) {
                JSONObject input = inputs.getJSONObject(j);
                // When a name repeats, the later value wins but keeps the position of the first.
                res.put(input.getString("name"), input.getString("value"));
            }
        }
        return res;
    }
}
