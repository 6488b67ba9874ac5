/*
 * Tests the dolphinv1, dolphinv2 and dolphinv3 converter plugins end to end through
 * MigrationHost.run with sample task files. It also tests the per-type converters of
 * Dolphin3ConvertFactory directly. A direct conversion builds a node whose origin script is a task
 * definition with code 9, name n9 and LOW priority, so the converted node gets id 9. TaskContext
 * carries the configuration string, base folder and source package that single converters read.
 * settings wraps converter settings in one rule for all nodes.
 */
package com.aliyun.migration.examples;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.ixvono.migration.transform.dw.converter.dsv3.convert.Dolphin3ConvertFactory;
import com.ixvono.migration.transform.dw.converter.dsv3.convert.Dolphin3FileConvert;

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

class DolphinConvertTest {

    @TempDir
    Path dir;

    private final TaskContext context = new TaskContext();
    /**
     * Shared by every direct conversion within one test, so relations and generated files add up
     * across calls.
     */
    private final Workflow target = new Workflow();

    /** Runs the sample task of the job through the host, its export going to the temp folder. */
    private WorkflowProjectPackage runHost(String keyword, String sampleTask) throws IOException {
        // The sample task is copied with sourcePackage made absolute and exportPath set to
        // out.json. The host resolves out.json against the temp folder, where the new task file is
        // written.
        JSONObject task = JSONObject.parseObject(Files.readString(Path.of("sample", sampleTask)));
        task.put("sourcePackage", Path.of("sample", task.getString("sourcePackage")).toAbsolutePath().toString());
        task.put("exportPath", "out.json");
        Path taskFile = Files.writeString(dir.resolve("task.json"), task.toJSONString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = MigrationHost.run(keyword, taskFile, new PrintStream(out, true, StandardCharsets.UTF_8));
        assertEquals(0, code, out.toString(StandardCharsets.UTF_8));
        return BwmJsonUtil.parseObject(Files.readString(dir.resolve("out.json")), WorkflowProjectPackage.class);
    }

    private static Map<String, WorkflowNode> nodes(Workflow workflow) {
        return workflow.getWorkflowNodes().stream().collect(Collectors.toMap(WorkflowNode::getNodeId, Function.identity()));
    }

    private static Map<String, String> types(Workflow workflow) {
        return workflow.getWorkflowNodes().stream().collect(Collectors.toMap(WorkflowNode::getNodeId, WorkflowNode::getNodeType));
    }

    private static List<String> relations(Workflow workflow) {
        return workflow.getNodeRelations().stream().map(r -> r.getFrom() + "->" + r.getTo() + "/" + r.getReType()).toList();
    }

    /**
     * Builds a configuration with one self.conf rule whose nodes value is all, carrying the given
     * settings object.
     */
    private static String settings(String json) {
        return "{\"self\": {\"conf\": [{\"nodes\": \"all\", \"rule\": {\"settings\": " + json + "}}]}}";
    }

    /** Converts one task definition as the v3 factory does, into {@link #target}. */
    private List<WorkflowNode> convert(String type, String params) {
        WorkflowNode node = new WorkflowNode();
        // Only the origin script is set; the converter reads code, taskType, taskPriority and
        // taskParams from it. For example, code 9 becomes node id 9 and LOW becomes priority 3.
        node.setOriginScript("{\"code\": 9, \"name\": \"n9\", \"taskType\": \"" + type + "\", \"taskPriority\": \"LOW\", \"taskParams\": " + params + "}");
        return new Dolphin3ConvertFactory().getCustomNodeConvert(context, node, target).convert(List.of(node));
    }

    private WorkflowNode convertOne(String type, String params) {
        List<WorkflowNode> nodes = convert(type, params);
        // Fails when a converter expanded or dropped the node instead of returning exactly one.
        assertEquals(1, nodes.size());
        return nodes.get(0);
    }

    /**
     * Parses the DI job script and returns steps[index]; in these tests 0 is the reader and 1 the
     * writer.
     */
    private static JSONObject step(WorkflowNode diNode, int index) {
        return JSONObject.parseObject(diNode.getScript()).getJSONArray("steps").getJSONObject(index);
    }

    @Test
    void dolphinV3PackageConvertsThroughHost() throws IOException {
        WorkflowProjectPackage out = runHost("dolphinv3-dw-converter", "dsv3-task.json");
        Workflow etl = out.getWorkflowList().get(0);
        assertEquals(Map.ofEntries(Map.entry("101", "SQL_COMPONENT"), Map.entry("102", "MYSQL"), Map.entry("103", "ODPS_SQL"),
                Map.entry("104", "EMR_HIVE"), Map.entry("105", "PYODPS"), Map.entry("106", "VIRTUAL"), Map.entry("107", "DIDE_SHELL"),
                Map.entry("108", "EMR_SHELL"), Map.entry("109", "SUB_PROCESS"), Map.entry("110", "VIRTUAL"), Map.entry("111", "VIRTUAL"),
                Map.entry("112", "EMR_SPARK"), Map.entry("113", "DIDE_SHELL"), Map.entry("114", "EMR_SHELL"), Map.entry("115", "ODPS_SQL"),
                Map.entry("116", "DIDE_SHELL"), Map.entry("117", "DI"), Map.entry("118", "DI"), Map.entry("119", "DI"),
                Map.entry("120", "DIDE_SHELL"), Map.entry("121_0", "SUB_PROCESS"), Map.entry("121_1", "SUB_PROCESS"),
                Map.entry("122", "CHUNJUN")), types(etl));
        // The list is compared in order, so relations must come out in this order. 1001->1002 is a
        // link between workflows.
        assertEquals(List.of("101->102/NODE", "102->106/NODE", "106->107/NODE", "111->112/NODE", "106->108/NODE", "1001->1002/WORKFLOW",
                "201->110/NODE", "202->110/NODE", "111->107/NODE"), relations(etl));
        Map<String, WorkflowNode> nodes = nodes(etl);
        assertEquals("select dt, count(*) from ods.orders group by dt\n", nodes.get("115").getScript());
        WorkflowNode sync = nodes.get("117");
        assertEquals("sales", sync.getCustomProperties().get("owner.team"), "the node's own properties stay");
        assertEquals("group_di", sync.getCustomProperties().get("workflow.di.resource.group"));
        assertEquals("hive_dw", step(sync, 1).getJSONObject("parameter").getString("datasource"));
        // Resource files are typed by engine and suffix, as checked in detail by
        // filesAreTypedByEngineAndSuffix.
        assertEquals(Map.of("emr_spark.jar", "EMR_JAR", "clean.py", "ODPS_PYTHON", "lib.tar.gz", "ODPS_ARCHIVE", "wc.jar", "ODPS_JAR",
                        "alert.sh", "ODPS_FILE", "etl_daily_hive_script.sql", "EMR_FILE"),
                etl.getFiles().stream().collect(Collectors.toMap(WorkflowFileResource::getName, WorkflowFileResource::getFileType)));
        // The second workflow holds the tails 201 and 202, which feed node 110 in the first.
        assertEquals(Map.of("201", "DIDE_SHELL", "202", "DIDE_SHELL"), types(out.getWorkflowList().get(1)));
    }

    @Test
    void dolphinV2PackageConvertsThroughHost() throws IOException {
        Workflow flow = runHost("dolphinv2-dw-converter", "dsv2-task.json").getWorkflowList().get(0);
        assertEquals(Map.of("301", "DIDE_SHELL", "302", "MYSQL", "303", "VIRTUAL", "304", "DIDE_SHELL"), types(flow));
        assertEquals(List.of("301->302/NODE", "302->303/NODE", "301->303/NODE"), relations(flow));
        assertEquals("curl -X GET 'http://127.0.0.1:8080/ping'", nodes(flow).get("304").getScript());
    }

    @Test
    void dolphinV1PackageConvertsThroughHost() throws IOException {
        Workflow flow = runHost("dolphinv1-dw-converter", "dsv1-task.json").getWorkflowList().get(0);
        assertEquals(Map.of("tasks-1", "DIDE_SHELL", "tasks-2", "ODPS_SQL", "tasks-3", "DIDE_SHELL", "tasks-4", "FLINK",
                "tasks-5", "SUB_PROCESS", "tasks-6", "VIRTUAL", "tasks-7", "VIRTUAL"), types(flow));
        assertEquals(List.of("tasks-1->tasks-2/NODE", "3001->3002/WORKFLOW", "tasks-11->tasks-6/NODE", "tasks-12->tasks-6/NODE",
                "tasks-7->tasks-2/NODE", "tasks-7->tasks-3/NODE"), relations(flow));
        Map<String, WorkflowNode> nodes = nodes(flow);
        assertEquals("v1_shell", nodes.get("tasks-1").getNodeName());
        assertEquals(0, nodes.get("tasks-1").getPriority());
        assertEquals(3, nodes.get("tasks-3").getPriority());
        assertEquals("echo v1", nodes.get("tasks-1").getScript());
        assertEquals("curl -X GET 'http://127.0.0.1:8080/v1?k=v'", nodes.get("tasks-3").getScript());
        // The FLINK node's script keeps only mainClass, as JSON.
        assertEquals("{\"mainClass\":\"com.demo.Stream\"}", nodes.get("tasks-4").getScript());
        // A SUB_PROCESS script is the child workflow id 3002, which also appears in the 3001->3002
        // workflow relation.
        assertEquals("3002", nodes.get("tasks-5").getScript());
    }

    @Test
    void sqlNodeTypeFollowsMappingThenEngine() {
        // The mapping matches the SQL type regardless of case: mysql in the task matches key
        // MYSQL.
        context.setBwmConfiguration(settings("{\"workflow.converter.dolphinscheduler.sqlNodeTypeMapping\": {\"MYSQL\": \"MYSQL\", \"HIVE\": \"EMR_SHELL\"}}"));
        WorkflowNode mysql = convertOne("SQL", "{\"type\": \"mysql\", \"datasource\": 4, \"sql\": \"insert 1\", \"preStatements\": [\"delete 1\"], \"postStatements\": [\"analyze\"]}");
        assertEquals("MYSQL", mysql.getNodeType());
        assertEquals("4", mysql.getDatasourceId());
        assertEquals("9", mysql.getNodeId());
        assertEquals(3, mysql.getPriority());
        // Pre statements, the main SQL and post statements are joined with ";\n", so the last
        // statement has no trailing semicolon.
        assertEquals("delete 1;\ninsert 1;\nanalyze", mysql.getScript());
        // A type absent from the mapping, with no engine setting, becomes ODPS_SQL.
        assertEquals("ODPS_SQL", convertOne("SQL", "{\"type\": \"ORACLE\", \"sql\": \"s\"}").getNodeType());
        WorkflowNode procedure = new WorkflowNode();
        procedure.setDbType("mysql");
        // PROCEDURE becomes SQL_COMPONENT, keeping the node's dbType and using method as the
        // script.
        procedure.setOriginScript("{\"code\": 8, \"taskType\": \"PROCEDURE\", \"taskPriority\": \"HIGH\", \"taskParams\": {\"datasource\": 2, \"method\": \"call p()\"}}");
        WorkflowNode proc = new Dolphin3ConvertFactory().getCustomNodeConvert(context, procedure, target).convert(List.of(procedure)).get(0);
        assertEquals(List.of("SQL_COMPONENT", "MYSQL", "call p()"), List.of(proc.getNodeType(), proc.getDbType(), proc.getScript()));

        // With engine EMR, an unmapped SQL type and a Spark program of type SQL both become
        // EMR_HIVE.
        context.setBwmConfiguration(settings("{\"workflow.converter.target.engine.type\": \"EMR\"}"));
        assertEquals("EMR_HIVE", convertOne("SQL", "{\"type\": \"ORACLE\", \"sql\": \"s\"}").getNodeType());
        assertEquals("EMR_HIVE", convertOne("SPARK", "{\"programType\": \"SQL\", \"rawScript\": \"select 1\"}").getNodeType());
    }

    @Test
    void hiveCliTakesFileOrScript() throws IOException {
        // q.sql lies inside the base folder and outside.sql one level above it.
        Path base = Files.createDirectories(dir.resolve("base"));
        Files.writeString(base.resolve("q.sql"), "select q");
        Files.writeString(dir.resolve("outside.sql"), "select outside");
        context.setBaseDirPath(base.toString());
        target.setWorkflowName("wf");
        // With hive mapped to ODPS_SQL, a FILE task takes its script from the resource's text
        // under the base folder.
        context.setBwmConfiguration(settings("{\"workflow.converter.dolphinscheduler.sqlNodeTypeMapping\": {\"hive\": \"ODPS_SQL\"}}"));
        String file = "{\"hiveCliTaskExecutionType\": \"FILE\", \"resourceList\": [{\"resourceName\": \"%s\"}]}";
        assertEquals("select q", convertOne("HIVECLI", String.format(file, "q.sql")).getScript());
        // The ../ path is not followed, so the task params remain as the script, in compact JSON.
        assertEquals(String.format(file, "../outside.sql").replace(" ", ""), convertOne("HIVECLI", String.format(file, "../outside.sql"))
                .getScript(), "a file outside the base folder is not read");
        String script = "{\"hiveCliTaskExecutionType\": \"SCRIPT\", \"hiveSqlScript\": \"select s\", \"hiveCliOptions\": \"-v\"}";
        assertEquals("select s", convertOne("HIVECLI", script).getScript());

        // With HIVE mapped to EMR_SHELL, the script is JSON whose parameters hold resource
        // reference lines and a hive -f command. SCRIPT mode writes the SQL to wf_n9.sql, the
        // workflow and node names joined, registers it as an EMR_FILE and appends hiveCliOptions.
        context.setBwmConfiguration(settings("{\"workflow.converter.dolphinscheduler.sqlNodeTypeMapping\": {\"HIVE\": \"EMR_SHELL\"}}"));
        String fileCommand = JSONObject.parseObject(convertOne("HIVECLI", String.format(file, "q.sql")).getScript()).getString("parameters");
        assertEquals("##@resource_reference{\"q.sql\"}\nhive -f q.sql", fileCommand);
        String scriptCommand = JSONObject.parseObject(convertOne("HIVECLI", script).getScript()).getString("parameters");
        assertEquals("##@resource_reference{\"wf_n9.sql\"}\nhive -f wf_n9.sql -v", scriptCommand);
        WorkflowFileResource generated = target.getFiles().get(0);
        assertEquals(List.of("wf_n9.sql", "EMR_FILE"), List.of(generated.getName(), generated.getFileType()));
        assertEquals("select s", Files.readString(Path.of(generated.getPath())));

        // Without any configuration, HIVECLI becomes EMR_HIVE with the SQL as its script.
        context.setBwmConfiguration(null);
        WorkflowNode hive = convertOne("HIVECLI", script);
        assertEquals(List.of("EMR_HIVE", "select s"), List.of(hive.getNodeType(), hive.getScript()));
    }

    @Test
    void httpBecomesCurlCommand() {
        // HEADERS become -H options and BODY entries a JSON -d body. PARAMETER values are
        // URL-encoded (& to %26, space to +, é to %C3%A9) and joined with & since the URL already
        // has a query; ${d} stays unencoded.
        WorkflowNode http = convertOne("HTTP", "{\"url\": \"http://h/p?s=0\", \"httpMethod\": \"PUT\", \"httpParams\": ["
                + "{\"prop\": \"A\", \"httpParametersType\": \"HEADERS\", \"value\": \"x\\\"y\"},"
                + "{\"prop\": \"k\", \"httpParametersType\": \"BODY\", \"value\": \"v $x \u00e9\"},"
                + "{\"prop\": \"q\", \"httpParametersType\": \"PARAMETER\", \"value\": \"1\"},"
                + "{\"prop\": \"r\", \"httpParametersType\": \"PARAMETER\", \"value\": \"a&b ${d}\u00e9\"}]}");
        assertEquals("DIDE_SHELL", http.getNodeType());
        assertEquals("curl -H 'A:x\"y' -d '{\"k\":\"v $x \u00e9\"}' -X PUT 'http://h/p?s=0&q=1&r=a%26b+${d}%C3%A9'", http.getScript());
    }

    @Test
    void dependentAddsRelationsToTasksAndWorkflowTails() {
        // Upstream workflow 77 has a->b, so b is its only tail.
        Workflow upstream = new Workflow();
        upstream.setWorkflowId("77");
        upstream.setWorkflowNodes(List.of(new WorkflowNode(), new WorkflowNode()));
        upstream.getWorkflowNodes().get(0).setNodeId("a");
        upstream.getWorkflowNodes().get(1).setNodeId("b");
        upstream.setNodeRelations(List.of(new RelationPackage("a", "b", RelationPackage.ReType.NODE)));
        WorkflowProjectPackage source = new WorkflowProjectPackage();
        source.setWorkflowList(List.of(upstream));
        context.setWorkflowProjectPackage(source);
        // depTaskCode 42 links task 42 to node 9 without looking up workflow 5. depTaskCode 0
        // links every tail of workflow 77, here b. Item 78 names no known workflow and adds
        // nothing.
        WorkflowNode dependent = convertOne("DEPENDENT", "{\"dependence\": {\"dependTaskList\": [{\"dependItemList\": ["
                + "{\"definitionCode\": 5, \"depTaskCode\": 42}, {\"definitionCode\": 77, \"depTaskCode\": 0}, {\"definitionCode\": 78}]}]}}");
        assertEquals("VIRTUAL", dependent.getNodeType());
        assertEquals(List.of("42->9/NODE", "b->9/NODE"), relations(target));
        // A DEPENDENT task without a dependence adds no relation, so the count stays 2.
        assertEquals("VIRTUAL", convertOne("DEPENDENT", "{}").getNodeType());
        assertEquals(2, target.getNodeRelations().size());
    }

    @Test
    void dataxBecomesDiJob() {
        // Datasources are found by id: 1 gives name my and its jdbcUrl, 2 gives ck.
        WorkflowDatasource mysql = new WorkflowDatasource();
        mysql.setDatasourceId("1");
        mysql.setName("my");
        mysql.setCustomProperties(Map.of("jdbcUrl", "jdbc:mysql://h/db"));
        WorkflowDatasource ck = new WorkflowDatasource();
        ck.setDatasourceId("2");
        ck.setName("ck");
        WorkflowProjectPackage source = new WorkflowProjectPackage();
        source.setDatasources(List.of(mysql, ck));
        context.setWorkflowProjectPackage(source);
        // A plain self key sets the DI resource group, which ends up in the node's custom
        // properties.
        context.setBwmConfiguration("{\"self\": {\"workflow.di.resource.group\": \"di\"}}");
        // With customConfig 0, the step types are dsType and dtType in lower case. The reader gets
        // jdbcUrl, querySql and the datasource name; the writer gets table, postSql and the
        // datasource name.
        WorkflowNode template = convertOne("DATAX", "{\"customConfig\": 0, \"dsType\": \"MYSQL\", \"dataSource\": 1, \"dtType\": \"CLICKHOUSE\","
                + " \"dataTarget\": 2, \"sql\": \"select a\", \"targetTable\": \"t\", \"postStatements\": [\"optimize\"]}");
        assertEquals("DI", template.getNodeType());
        assertEquals("{\"stepType\":\"mysql\",\"parameter\":{\"connection\":[{\"jdbcUrl\":[\"jdbc:mysql://h/db\"],\"querySql\":[\"select a\"],"
                + "\"datasource\":\"my\"}]},\"name\":\"Reader\",\"category\":\"reader\"}", step(template, 0).toJSONString());
        assertEquals("{\"stepType\":\"clickhouse\",\"parameter\":{\"postSql\":[\"optimize\"],\"table\":\"t\",\"datasource\":\"ck\"},"
                + "\"name\":\"Writer\",\"category\":\"writer\"}", step(template, 1).toJSONString());
        assertEquals("code", JSONObject.parseObject(template.getScript()).getJSONObject("extend").getString("mode"));
        assertEquals(Map.of("codeMode", "code", "workflow.di.resource.group", "di", "workflow.resource.group", ""), template.getCustomProperties());

        // With customConfig 1, the embedded job is used and the reader and writer names lose their
        // reader or writer suffix. The reader parameter is copied, and the writer's connection
        // table list collapses into a single table value.
        WorkflowNode custom = convertOne("DATAX", "{\"customConfig\": 1, \"json\": {\"job\": {\"content\": [{"
                + "\"reader\": {\"name\": \"oraclereader\", \"parameter\": {\"column\": [\"c\"], \"where\": \"c > 1\"}},"
                + "\"writer\": {\"name\": \"hdfswriter\", \"parameter\": {\"path\": \"/p\", \"connection\": [{\"table\": [\"ignored\"]}]}}}]}}}");
        assertEquals("{\"column\":[\"c\"],\"where\":\"c > 1\"}", step(custom, 0).getJSONObject("parameter").toJSONString());
        assertEquals("oracle", step(custom, 0).getString("stepType"));
        assertEquals("hdfs", step(custom, 1).getString("stepType"));
        assertEquals("{\"path\":\"/p\",\"table\":\"ignored\"}", step(custom, 1).getJSONObject("parameter").toJSONString());
    }

    @Test
    void dynamicExpandsIntoCombinations() {
        // Two list parameters with two values each give 2 x 2 = 4 SUB_PROCESS nodes, ids 9_0 to
        // 9_3, with a varying slowest.
        List<WorkflowNode> nodes = convert("DYNAMIC", "{\"processDefinitionCode\": 55, \"listParameters\": ["
                + "{\"name\": \"a\", \"value\": \"1|2\", \"separator\": \"|\"}, {\"name\": \"b\", \"value\": \"x,y\", \"separator\": \",\"}]}");
        assertEquals(List.of("9_0", "9_1", "9_2", "9_3"), nodes.stream().map(WorkflowNode::getNodeId).toList());
        assertEquals(List.of(Map.of("a", "1", "b", "x"), Map.of("a", "1", "b", "y"), Map.of("a", "2", "b", "x"), Map.of("a", "2", "b", "y")),
                nodes.stream().map(WorkflowNode::getParamMap).toList());
        assertTrue(nodes.stream().allMatch(n -> "SUB_PROCESS".equals(n.getNodeType()) && "55".equals(n.getScript())));
        // Without listParameters one node keeps id 9; an empty list gives VIRTUAL.
        WorkflowNode single = convertOne("DYNAMIC", "{\"processDefinitionCode\": 55}");
        assertEquals(List.of("9", "SUB_PROCESS", "55"), List.of(single.getNodeId(), single.getNodeType(), single.getScript()));
        assertEquals("VIRTUAL", convertOne("DYNAMIC", "{\"listParameters\": []}").getNodeType());
    }

    @Test
    void filesAreTypedByEngineAndSuffix() {
        // EMR gives _JAR for .jar and _FILE for others, and CDH does the same. Files matched by
        // neither of the first two rules, e to i, get ODPS types by suffix, .tar.gz and .zip both
        // becoming ODPS_ARCHIVE.
        Map<String, String> expected = new HashMap<>(Map.of("a.jar", "EMR_JAR", "b.py", "EMR_FILE", "c.jar", "CDH_JAR", "d.txt", "CDH_FILE",
                "e.py", "ODPS_PYTHON", "f.jar", "ODPS_JAR", "g.tar.gz", "ODPS_ARCHIVE", "h.zip", "ODPS_ARCHIVE", "i.csv", "ODPS_FILE"));
        // The rules select files by a comma list of names and by a regular expression. After Java
        // and JSON unescaping the second pattern is [cd]\..*, which matches c.jar and d.txt.
        context.setBwmConfiguration("{\"self\": {\"conf\": ["
                + "{\"nodes\": \"a.jar, b.py\", \"rule\": {\"settings\": {\"workflow.converter.target.engine.type\": \"EMR\"}}},"
                + "{\"nodes\": \"[cd]\\\\..*\", \"rule\": {\"settings\": {\"workflow.converter.target.engine.type\": \"CDH\"}}},"
                + "{\"nodes\": \"normal\", \"rule\": {\"settings\": {\"workflow.converter.target.engine.type\": \"ODPS\"}}}]}}");
        Map<String, String> typed = new HashMap<>();
        for (String name : expected.keySet()) {
            WorkflowFileResource file = new WorkflowFileResource();
            file.setName(name);
            typed.put(name, new Dolphin3FileConvert(context).convert(file).getFileType());
        }
        assertEquals(expected, typed);
    }

    @Test
    void newNodeConvertersMakeTheirNodes() {
        // The resource group g ends up in the custom properties of converted nodes.
        context.setBwmConfiguration("{\"self\": {\"workflow.resource.group\": \"g\"}}");
        target.setWorkflowId("w");
        // The target already holds 9->10. CONDITIONS and SWITCH add relations from 9 to their
        // other branch targets 11, 12 and 13 without repeating 9->10, and SUB_PROCESS adds w->66
        // between workflows.
        target.setNodeRelations(new ArrayList<>(List.of(new RelationPackage("9", "10", RelationPackage.ReType.NODE))));
        // Each resource becomes a ##@resource_reference line placed before the script.
        WorkflowNode python = convertOne("PYTHON", "{\"rawScript\": \"print(1)\", \"resourceList\": [{\"resourceName\": \"u.py\"}]}");
        assertEquals(List.of("PYODPS", "##@resource_reference{\"u.py\"}\nprint(1)", "g"),
                List.of(python.getNodeType(), python.getScript(), python.getCustomProperties().get("workflow.resource.group")));
        WorkflowNode shell = convertOne("SHELL", "{\"rawScript\": \"echo 1\"}");
        assertEquals(List.of("DIDE_SHELL", "echo 1"), List.of(shell.getNodeType(), shell.getScript()));
        assertEquals("VIRTUAL", convertOne("CONDITIONS", "{\"conditionResult\": {\"successNode\": [10], \"failedNode\": [11]}}").getNodeType());
        assertEquals("VIRTUAL", convertOne("SWITCH", "{\"switchResult\": {\"dependTaskList\": [{\"condition\": \"1 == 1\", \"nextNode\": 12}], \"nextNode\": 13}}").getNodeType());
        WorkflowNode sub = convertOne("SUB_PROCESS", "{\"processDefinitionCode\": 66}");
        assertEquals(List.of("SUB_PROCESS", "66"), List.of(sub.getNodeType(), sub.getScript()));
        assertEquals(List.of("9->10/NODE", "9->11/NODE", "9->12/NODE", "9->13/NODE", "w->66/WORKFLOW"), relations(target));

        // The main jar reference comes first, then the resourceList references, then spark-submit
        // with class, master from deployMode, executor memory, jar and args.
        WorkflowNode spark = convertOne("SPARK", "{\"programType\": \"SCALA\", \"mainClass\": \"M\", \"mainJar\": {\"resourceName\": \"s.jar\"},"
                + " \"deployMode\": \"local\", \"executorMemory\": \"1G\", \"mainArgs\": \"x\", \"resourceList\": [{\"resourceName\": \"dep.jar\"}]}");
        assertEquals(List.of("EMR_SPARK", "##@resource_reference{\"s.jar\"}\n##@resource_reference{\"dep.jar\"}\n"
                + "spark-submit --class M --master local --executor-memory 1G s.jar x"), List.of(spark.getNodeType(), spark.getScript()));
        // MR becomes a DIDE_SHELL running hadoop jar with the jar, the main class and others, in
        // that order.
        WorkflowNode mr = convertOne("MR", "{\"mainClass\": \"W\", \"mainJar\": {\"resourceName\": \"w.jar\"}, \"others\": \"-Da=b\"}");
        assertEquals(List.of("DIDE_SHELL", "##@resource_reference{\"w.jar\"}\nhadoop jar w.jar W -Da=b"), List.of(mr.getNodeType(), mr.getScript()));
        // The first resource is passed as --config. With useCustom, the raw script is written by a
        // here-document to seatunnel_9.conf, named after the code, and deployMode adds
        // --deploy-mode.
        WorkflowNode seatunnel = convertOne("SEATUNNEL", "{\"startupScript\": \"st.sh\", \"resourceList\": [{\"resourceName\": \"job.conf\"}]}");
        assertEquals("##@resource_reference{\"job.conf\"}\nst.sh --config job.conf", seatunnel.getScript());
        WorkflowNode customSt = convertOne("SEATUNNEL", "{\"startupScript\": \"st.sh\", \"useCustom\": true, \"rawScript\": \"env {}\", \"deployMode\": \"client\"}");
        assertEquals("cat > seatunnel_9.conf <<'SEATUNNEL_EOF'\nenv {}\nSEATUNNEL_EOF\nst.sh --config seatunnel_9.conf --deploy-mode client", customSt.getScript());

        // Engine EMR turns PYTHON into an EMR_SHELL running a python here-document, and a CUSTOM
        // SQOOP keeps its shell command.
        context.setBwmConfiguration(settings("{\"workflow.converter.target.engine.type\": \"EMR\"}"));
        WorkflowNode emrPython = convertOne("PYTHON", "{\"rawScript\": \"print(2)\"}");
        assertEquals(List.of("EMR_SHELL", "python <<'PYTHON_EOF'\nprint(2)\nPYTHON_EOF"), List.of(emrPython.getNodeType(), emrPython.getScript()));
        assertEquals(List.of("EMR_SHELL", "sqoop import --table t"),
                List.of(convertOne("SQOOP", "{\"jobType\": \"CUSTOM\", \"customShell\": \"sqoop import --table t\"}").getNodeType(),
                        convertOne("SQOOP", "{\"jobType\": \"CUSTOM\", \"customShell\": \"sqoop import --table t\"}").getScript()));
        // A TEMPLATE SQOOP becomes a DI job whose sourceParams and targetParams are JSON strings
        // inside the JSON. exportDir becomes the reader path and preQuery the writer preSql, with
        // columns defaulting to *.
        WorkflowNode sqoop = convertOne("SQOOP", "{\"jobType\": \"TEMPLATE\", \"sourceType\": \"HDFS\", \"targetType\": \"MYSQL\","
                + " \"sourceParams\": \"{\\\"exportDir\\\": \\\"/d\\\"}\", \"targetParams\": \"{\\\"targetTable\\\": \\\"t\\\", \\\"preQuery\\\": \\\"delete\\\"}\"}");
        assertEquals("DI", sqoop.getNodeType());
        assertEquals("{\"path\":\"/d\",\"column\":[\"*\"]}", step(sqoop, 0).getJSONObject("parameter").toJSONString());
        JSONObject writer = step(sqoop, 1);
        assertEquals("mysql", writer.getString("stepType"));
        assertEquals("{\"column\":[\"*\"],\"preSql\":[\"delete\"],\"table\":\"t\"}", writer.getJSONObject("parameter").toJSONString());
        assertEquals("hdfs", step(sqoop, 0).getString("stepType"));
    }
}
