/*
 * Tests the dataarts-dw-converter plugin end to end through MigrationHost.run, with a sample
 * package and a task file generated per run. It also tests DataArtsConvertFactory directly on
 * single nodes built in memory. The direct tests share one TaskContext per test instance and set
 * its configuration or source package before calling convert. Parameter rewriting is checked on
 * the static helpers of DataArtsParamConvert, and foreach wrapping on
 * ForEachJobConvert.handleForeachSubWorkflow.
 */
package com.aliyun.migration.examples;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.DataArtsConvertFactory;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.DataArtsParamConvert;
import com.ixvono.migration.transform.dw.converter.dataarts.convert.ForEachJobConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataArtsConvertTest {

    /**
     * A date expression in the source syntax. It is used both as a key of param_value_map and as a
     * value that conversion either keeps or rewrites.
     */
    private static final String DATE = "#{DateUtil.format(Job.planTime,\"yyyy-MM-dd\")}";

    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty
     * context.
     */
    private final TaskContext context = new TaskContext();

    private Map<String, WorkflowNode> runHost(String configuration) throws IOException {
        // Backslashes become forward slashes because the path is spliced raw into a JSON string,
        // where a backslash would start an escape.
        String source = Path.of("sample", "dataarts-package.json").toAbsolutePath().toString().replace("\\", "/");
        // exportPath out.json is relative, so the host resolves it against the temp folder holding
        // task.json; runHost reads the export from there.
        Path task = Files.writeString(dir.resolve("task.json"), "{\"sourcePackage\": \"" + source
                + "\", \"exportPath\": \"out.json\", \"bwmConfiguration\": " + configuration + "}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = MigrationHost.run("dataarts-dw-converter", task, new PrintStream(out, true, StandardCharsets.UTF_8));
        // When the code is not 0, the host's printed output becomes the failure message.
        assertEquals(0, code, out.toString(StandardCharsets.UTF_8));
        WorkflowProjectPackage pkg = BwmJsonUtil.parseObject(Files.readString(dir.resolve("out.json")), WorkflowProjectPackage.class);
        // Collects the nodes of all workflows keyed by id. toMap throws IllegalStateException on a
        // repeated id, so ids must be unique across the package.
        return pkg.getWorkflowList().stream().flatMap(w -> w.getWorkflowNodes().stream())
                .collect(Collectors.toMap(WorkflowNode::getNodeId, Function.identity()));
    }

    /**
     * props are read as key and value pairs and must have an even length; an odd count throws on
     * the last key.
     */
    private static WorkflowNode node(String id, String type, String script, String... props) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(id);
        node.setNodeType(type);
        node.setScript(script);
        node.setCustomProperties(new HashMap<>());
        for (int i = 0; i < props.length; i += 2) {
            node.getCustomProperties().put(props[i], props[i + 1]);
        }
        return node;
    }

    private static Workflow workflow(String id, String name, WorkflowNode... nodes) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(name);
        workflow.setWorkflowNodes(new ArrayList<>(List.of(nodes)));
        workflow.setNodeRelations(new ArrayList<>());
        return workflow;
    }

    /**
     * Puts the node in a one-node workflow w, asks the factory for the converter for it, and
     * returns the first node of its output.
     */
    private WorkflowNode convert(WorkflowNode node) {
        return new DataArtsConvertFactory().getCustomNodeConvert(context, node, workflow("w", "w", node))
                .convert(List.of(node)).get(0);
    }

    @Test
    void dataArtsPackageConvertsThroughHost() throws IOException {
        // The quotes in DATE are escaped so it can stand as a JSON key. The map asks the converter
        // to replace that expression with $[yyyy-mm-dd].
        Map<String, WorkflowNode> nodes = runHost("{\"param_value_map\": {\"" + DATE.replace("\"", "\\\"") + "\": \"$[yyyy-mm-dd]\"}}");
        Map<String, String> types = nodes.values().stream().collect(Collectors.toMap(WorkflowNode::getNodeId, WorkflowNode::getNodeType));
        // Each of these sample ids is expected to come out with node type StarRocks.
        for (String sql : List.of("n01", "n02", "n03", "n04", "n05", "s1")) {
            assertEquals("StarRocks", types.get(sql), sql);
        }
        assertEquals(List.of("EMR_SPARK", "EMR_SPARK", "DIDE_SHELL", "DIDE_SHELL", "PYODPS", "DI", "SUB_PROCESS", "CONTROLLER_TRAVERSE",
                "Note", "Dummy", "DataQualityMonitor", "SMN", "CONTROLLER_TRAVERSE_START", "CONTROLLER_TRAVERSE_END"),
                List.of("n06", "n07", "n08", "n09", "n10", "n11", "n12", "n13", "n14", "n15", "n16", "n17", "n13_start", "n13_end")
                        .stream().map(types::get).toList());
        // Both mapped date expressions become the same generated parameter ${bwm_1}. The
        // Job.getParam expression, which is not in the map, stays as written.
        assertEquals("INSERT INTO dws.orders SELECT * FROM ods.orders WHERE dt='${bwm_1}' AND src='#{Job.getParam(\"src\")}'"
                + " OR dt2='${bwm_1}'", nodes.get("n02").getScript());
        assertEquals(Map.of("bwm_1", "$[yyyy-mm-dd]"), nodes.get("n02").getParamMap());
        assertEquals("[]", nodes.get("n05").getCustomProperties().get("context.out"));
        assertTrue(nodes.get("n07").getScript().endsWith(" --files deps.py,udf.py features.jar"), nodes.get("n07").getScript());
        assertTrue(nodes.get("n09").getScript().startsWith("curl -d "), nodes.get("n09").getScript());
        assertEquals("1003", nodes.get("n12").getScript());
        assertEquals("1002", nodes.get("n13").getScript());
        assertEquals(Map.of(), nodes.get("n13").getParamMap());
        assertEquals("INSERT INTO dw.${dag.foreach.current[0]} SELECT * FROM ods.${dag.foreach.current[0]}"
                + " WHERE dt='${workflow.BizDate}' AND mode='${mode}'", nodes.get("s1").getScript());
        assertEquals(Map.of("mode", "append"), nodes.get("s1").getParamMap());

        // A second run with an empty configuration: nothing maps DATE, so n01 keeps it literally.
        Map<String, WorkflowNode> noMap = runHost("{}");
        assertEquals("INSERT OVERWRITE TABLE ods.orders PARTITION (dt='" + DATE + "') SELECT * FROM src.orders",
                noMap.get("n01").getScript());
        assertEquals("print('check')", noMap.get("n10").getScript());
    }

    @Test
    void placeholdersAreRewrittenByTheParameterMap() {
        WorkflowNode node = node("a", "HiveSQL", "#{a} #{b} #{a} #{c} #{missing}");
        Map<String, Object> map = Map.of("#{a}", "1", "#{b}", "2", "#{c}", "1");
        // Generated names follow distinct values, not keys. #{a} and #{c} both map to 1 and share
        // bwm_1, #{b} gets bwm_2, and #{missing} stays as written.
        assertEquals("${bwm_1} ${bwm_2} ${bwm_1} ${bwm_1} #{missing}", DataArtsParamConvert.transformNodeScript(node, map));
        assertEquals(Map.of("bwm_1", "1", "bwm_2", "2"), node.getParamMap());
        // The String overload substitutes the mapped values themselves, so #{a} #{b} #{a} #{c}
        // becomes 1 2 1 1.
        assertEquals("1 2 1 1 #{missing}", DataArtsParamConvert.transformNodeScript(node.getScript(), map));
        assertEquals(node.getScript(), DataArtsParamConvert.transformNodeScript(node, Map.of()));

        Map<String, Object> loop = Map.of("t", " #{Loop.current[12]} ", "d", "#{Job.getParam(\"BizDate\")}",
                "x", "pre #{Loop.current[0]}", "n", "7");
        // Each ${name} is replaced through the map: ${t} becomes ${dag.foreach.current[12]} even
        // with padding spaces, and ${d} becomes ${workflow.BizDate}. A value with other text
        // around the loop index (x) or a plain value (n) is copied as is, and an unknown name
        // keeps its placeholder.
        assertEquals("${dag.foreach.current[12]}/${workflow.BizDate}/pre #{Loop.current[0]}/7/${gone}",
                DataArtsParamConvert.transformForEachSubNodeScript("${t}/${d}/${x}/${n}/${gone}", loop));

        WorkflowNode params = new WorkflowNode();
        params.setParamMap(new HashMap<>(Map.of("d", DATE, "e", "x" + DATE)));
        DataArtsParamConvert.convertNodeParam(params);
        // Only a parameter whose whole value is the date expression becomes ${yyyy-MM-dd}; e only
        // contains it and is left unchanged.
        assertEquals(Map.of("d", "${yyyy-MM-dd}", "e", "x" + DATE), params.getParamMap());
    }

    @Test
    void forEachFindsItsSubWorkflowAndWrapsIt() {
        // Body workflow in which s1 feeds s2 and s3 stands alone. This gives two roots (s1, s3)
        // and two leaves (s2, s3) for the wrapping below.
        Workflow sub = workflow("9", "body", node("s1", "DLISQL", "x"), node("s2", "Shell", "y"), node("s3", "Shell", "z"));
        sub.getNodeRelations().add(new RelationPackage("s1", "s2", RelationPackage.ReType.NODE));
        WorkflowProjectPackage source = new WorkflowProjectPackage();
        source.setWorkflowList(List.of(sub));
        context.setWorkflowProjectPackage(source);

        // The ForEachJob names its body by subJobName. Conversion gives CONTROLLER_TRAVERSE, its
        // script is the body's workflow id 9, and subJobParams becomes the parameter map.
        WorkflowNode withParams = convert(node("f", "ForEachJob", "", "subJobName", "body", "subJobParams", "{\"t\":\"#{Loop.current[0]}\"}"));
        assertEquals("CONTROLLER_TRAVERSE", withParams.getNodeType());
        assertEquals("9", withParams.getScript());
        assertEquals(Map.of("t", "#{Loop.current[0]}"), withParams.getParamMap());
        // Without subJobParams the map is empty. With an unknown subJobName the original script
        // old is left in place.
        assertEquals(Map.of(), convert(node("g", "ForEachJob", "", "subJobName", "body")).getParamMap());
        assertEquals("old", convert(node("h", "ForEachJob", "old", "subJobName", "nowhere")).getScript());

        // Appends f_start and f_end, named after the foreach node id, after the body nodes.
        // Relations from f_start to every root and from every leaf to f_end follow the existing
        // s1->s2.
        ForEachJobConvert.handleForeachSubWorkflow(sub, withParams);
        assertEquals(List.of("s1", "s2", "s3", "f_start", "f_end"), sub.getWorkflowNodes().stream().map(WorkflowNode::getNodeId).toList());
        assertEquals(List.of("s1->s2", "f_start->s1", "f_start->s3", "s2->f_end", "s3->f_end"),
                sub.getNodeRelations().stream().map(r -> r.getFrom() + "->" + r.getTo()).toList());

        // A null relation list is accepted. A single node is both root and leaf, so it gets
        // exactly two relations.
        Workflow single = workflow("8", "one", node("o", "Shell", "x"));
        single.setNodeRelations(null);
        ForEachJobConvert.handleForeachSubWorkflow(single, withParams);
        assertEquals(List.of("f_start->o", "o->f_end"), single.getNodeRelations().stream().map(r -> r.getFrom() + "->" + r.getTo()).toList());
        // A JSON null in subJobParams stays as a key mapped to null.
        Map<String, Object> nullParam = convert(node("n", "ForEachJob", "", "subJobName", "body", "subJobParams", "{\"t\":null}")).getParamMap();
        assertTrue(nullParam.containsKey("t") && nullParam.get("t") == null, nullParam.toString());
    }

    @Test
    void newConvertersBuildTheirTargetNodes() {
        context.setBwmConfiguration("{\"spark_is_use_oss\": true, \"oss_file_prefix\": \"oss://b\"}");
        assertEquals("spark-submit --master yarn --deploy-mode cluster oss://b/app.jar a",
                convert(node("m", "MRSSpark", "", "jarPath", "obs://x/app.jar", "jarArgs", "a\n")).getScript());
        // Without a jarPath the script is a fixed comment line.
        assertEquals("# 源端无有效文件", convert(node("m", "MRSSpark", "")).getScript());

        assertEquals("echo $1", convert(node("s", "Shell", "echo $1")).getScript());
        // RESTAPI becomes a curl command with the URL in single quotes, so & needs no escaping.
        assertEquals("curl -X GET 'https://h/q?a=1&b=2'", convert(node("r", "RESTAPI", "", "method", "GET", "url", "https://h/q?a=1&b=2")).getScript());
        // In the body, each single quote is closed, escaped and reopened as '\''. Newlines, $ and
        // non-ASCII characters stay literal inside the quotes.
        assertEquals("curl -d 'a\n$b '\\''é'\\''' -X POST 'https://h/p?a=1&b=$c'", convert(node("r", "RESTAPI", "", "method", "POST",
                "url", "https://h/p?a=1&b=$c", "body", "a\n$b 'é'")).getScript());
        // A DLISQL node with a null script keeps null.
        assertEquals(null, convert(node("q", "DLISQL", null)).getScript());
        // The arguments are trimmed and put in a leading set -- line, so $1 in the script resolves
        // to a.
        assertEquals("set -- a b\necho $1", convert(node("s", "Shell", "echo $1", "arguments", " a b ")).getScript());

        // DLFSubJob finds its child workflow by name in the source package. A match gives
        // SUB_PROCESS with the child's id 7 and parameters turned to strings (1 becomes "1"); no
        // match gives an empty script.
        context.setWorkflowProjectPackage(new WorkflowProjectPackage());
        context.getWorkflowProjectPackage().setWorkflowList(List.of(workflow("7", "child")));
        WorkflowNode sub = convert(node("j", "DLFSubJob", "", "subJobName", "child", "subJobParams", "{\"p\":1}"));
        assertEquals("SUB_PROCESS", sub.getNodeType());
        assertEquals("7", sub.getScript());
        assertEquals(Map.of("p", "1"), sub.getParamMap());
        assertEquals("", convert(node("j", "DLFSubJob", "", "subJobName", "none")).getScript());

        // Two CDM jobs, of which only j2, named by jobName, is converted. Its connector names give
        // the step types, its link names the datasources, and config inputs become parameters
        // without their fromJobConfig. or toJobConfig. prefix.
        String jobs = "{\"jobs\":[{\"name\":\"other\",\"from-link-name\":\"x\"},{\"name\":\"j2\",\"from-connector-name\":\"hdfs-connector\","
                + "\"from-link-name\":\"my-hdfs\",\"from-config-values\":{\"configs\":[{\"inputs\":[{\"name\":\"fromJobConfig.inputDirectory\","
                + "\"value\":\"/d\"}]}]},\"to-connector-name\":\"hive-connector\",\"to-link-name\":\"h\",\"to-config-values\":{\"configs\":"
                + "[{\"inputs\":[{\"name\":\"toJobConfig.tableName\",\"value\":\"t\"}]}]}}]}";
        JSONObject di = JSONObject.parseObject(convert(node("c", "CDMJob", jobs, "jobName", "j2")).getScript());
        // The link name my-hdfs becomes my_hdfs, and the writer's tableName becomes the
        // one-element list table.
        assertEquals("{\"stepType\":\"hdfs\",\"name\":\"Reader\",\"category\":\"reader\",\"parameter\":{\"datasource\":\"my_hdfs\","
                + "\"inputDirectory\":\"/d\"}}", di.getJSONArray("steps").getJSONObject(0).toJSONString());
        assertEquals("{\"stepType\":\"hive\",\"name\":\"Writer\",\"category\":\"writer\",\"parameter\":{\"datasource\":\"h\","
                + "\"table\":[\"t\"]}}", di.getJSONArray("steps").getJSONObject(1).toJSONString());
        // Both text that does not parse and a job list without j2 still give a DI node, whose
        // reader step has an empty type.
        for (String undefined : new String[] {"not json", jobs.replace("j2", "j3")}) {
            WorkflowNode empty = convert(node("c", "CDMJob", undefined, "jobName", "j2"));
            assertEquals("DI", empty.getNodeType());
            assertEquals("", JSONObject.parseObject(empty.getScript()).getJSONArray("steps").getJSONObject(0).getString("stepType"));
        }
    }
}
