/*
 * Tests the dms-dw-converter plugin end to end through MigrationHost.run on sample packages,
 * checking the exit code, the printed output and the exported out.json. It also tests
 * DmsConvertFactory directly on hand-built nodes. Direct tests pass a target Workflow to which
 * converters add relations, and a shared TaskContext whose source package the dependency check
 * searches. An unknown node type must raise NODE_TYPE_NOT_FOUND, and through the host it must give
 * code 1 with no export file.
 */
package com.aliyun.migration.examples;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.DefaultNodeConvert;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.ixvono.migration.transform.dw.converter.convert.DmsConvertFactory;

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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DmsConvertTest {

    @TempDir
    Path dir;

    private final TaskContext context = new TaskContext();

    /**
     * Returns the exit code and the printed output joined by a newline, so callers can check both.
     * The export lands as out.json in the temp folder beside task.json.
     */
    private String runHost(String samplePackage) throws IOException {
        // Forward slashes keep the path valid inside the JSON string built below.
        String source = Path.of("sample", samplePackage).toAbsolutePath().toString().replace("\\", "/");
        Path task = Files.writeString(dir.resolve("task.json"),
                "{\"sourcePackage\": \"" + source + "\", \"exportPath\": \"out.json\"}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = MigrationHost.run("dms-dw-converter", task, new PrintStream(out, true, StandardCharsets.UTF_8));
        return code + "\n" + out.toString(StandardCharsets.UTF_8);
    }

    private List<WorkflowNode> convert(Workflow target, WorkflowNode node) {
        return new DmsConvertFactory().getCustomNodeConvert(context, node, target).convert(List.of(node));
    }

    /**
     * A null datasource leaves the data source list unset, so the converter sees no datasource.
     */
    private static WorkflowNode node(String id, String type, String dbType, String datasource) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeType(type);
        node.setDbType(dbType);
        if (datasource != null) {
            WorkflowDatasource ds = new WorkflowDatasource();
            ds.setName(datasource);
            node.setDataSources(List.of(ds));
        }
        return node;
    }

    /**
     * Null-safe because several conversions leave custom properties null, as the tests below
     * assert.
     */
    private static Object prop(WorkflowNode node, String key) {
        return node.getCustomProperties() == null ? null : node.getCustomProperties().get(key);
    }

    @Test
    void dmsPackageConvertsThroughHost() throws IOException {
        String output = runHost("dms-package.json");
        assertTrue(output.startsWith("0\n"), output);
        // The host prints keyword: class name, which shows which converter class the registry
        // supplied.
        assertTrue(output.contains("dms-dw-converter: com.ixvono.migration.transform.dw.converter.module.Dms2DwConverter"), output);

        WorkflowProjectPackage out = BwmJsonUtil.parseObject(Files.readString(dir.resolve("out.json")), WorkflowProjectPackage.class);
        assertEquals("dms_demo", out.getWorkflowProject().getName());
        Map<String, WorkflowNode> nodes = out.getWorkflowList().stream().flatMap(w -> w.getWorkflowNodes().stream())
                .collect(Collectors.toMap(WorkflowNode::getNodeId, Function.identity()));
        // r1 is left out; every other node id must map to exactly the type listed below.
        Map<String, String> types = nodes.values().stream().filter(n -> !n.getNodeId().equals("r1"))
                .collect(Collectors.toMap(WorkflowNode::getNodeId, WorkflowNode::getNodeType));
        assertEquals(Map.of("n1", "MYSQL", "n2", "POSTGRESQL", "n3", "CLICK_SQL", "n4", "ADB_for_MySQL", "n5", "LINDORM_OLAP",
                "n6", "LINDORM_SPARK_SQL", "n7", "LINDORM_SPARK", "n8", "VIRTUAL", "c1", "VIRTUAL", "c2", "VIRTUAL"), types);
        // The datasource names written to custom properties are checked per node type; n6 keeps
        // the dash in ld-1.
        assertEquals("rds_sales_sales", prop(nodes.get("n1"), "datasource"));
        assertEquals("ck_log", prop(nodes.get("n3"), "datasource"));
        assertEquals("ld_1", prop(nodes.get("n5"), "datasource"));
        assertEquals("ld-1", prop(nodes.get("n6"), "datasource"));
        assertEquals("{\"spark.executor.memory\":\"4g\"}", prop(nodes.get("n6"), "sparkConf"));
        assertNull(prop(nodes.get("n7"), "sparkConf"));
        assertNull(nodes.get("c1").getScript());

        // The second workflow's relations, in order. The last one starts from id 1001 and has type
        // WORKFLOW_NODE.
        Workflow report = out.getWorkflowList().get(1);
        assertEquals(List.of("c1->r1/NODE", "c2->r1/NODE", "n3->c1/NODE", "1001->c2/WORKFLOW_NODE"),
                report.getNodeRelations().stream().map(r -> r.getFrom() + "->" + r.getTo() + "/" + r.getReType()).toList());
    }

    @Test
    void datasourceTypePicksNodeTypeAndDatasourceName() {
        Workflow target = new Workflow();
        // dbType ADB_PG picks the node type. In the datasource name, -, # and . become
        // underscores, so adb-pg#s.x gives adb_pg_s_x.
        WorkflowNode source = node("a", "NORMAL_SQL", "ADB_PG", "adb-pg#s.x");
        WorkflowNode adbPg = convert(target, source).get(0);
        assertEquals("ADB_for_PostgreSQL", adbPg.getNodeType());
        assertEquals("adb_pg_s_x", prop(adbPg, "datasource"));
        // Conversion returns a different node, and the source keeps its type.
        assertEquals("NORMAL_SQL", source.getNodeType(), "the source node is left as it was");

        // An unknown dbType falls back to COMPONENT_SQL and a blank one keeps NORMAL_SQL; neither
        // sets custom properties. LINDORM_SQL without a datasource changes the type but sets no
        // properties.
        WorkflowNode unknownDb = convert(target, node("d", "NORMAL_SQL", "ORACLE", "ora")).get(0);
        assertEquals("COMPONENT_SQL", unknownDb.getNodeType());
        assertNull(unknownDb.getCustomProperties());

        WorkflowNode noDbType = convert(target, node("e", "NORMAL_SQL", " ", "x")).get(0);
        assertEquals("NORMAL_SQL", noDbType.getNodeType());
        assertNull(noDbType.getCustomProperties());

        WorkflowNode lindormNoDatasource = convert(target, node("f", "NORMAL_SQL", "LINDORM_SQL", null)).get(0);
        assertEquals("LINDORM_OLAP", lindormNoDatasource.getNodeType());
        assertNull(lindormNoDatasource.getCustomProperties());
    }

    @Test
    void dependencyCheckLinksOnlyToWhatItFinds() {
        // Source package with workflow w1 holding node a, which the dependency check looks up.
        Workflow upstream = new Workflow();
        upstream.setWorkflowId("w1");
        upstream.setWorkflowNodes(List.of(node("a", "NORMAL_SQL", null, null)));
        WorkflowProjectPackage source = new WorkflowProjectPackage();
        source.setWorkflowList(List.of(upstream));
        context.setWorkflowProjectPackage(source);

        Workflow target = new Workflow();
        WorkflowNode check = node("chk", "DEPENDENCY_CHECK", null, null);
        // The script names the upstream workflow and node. When both exist, the check becomes
        // VIRTUAL, its script is cleared and a->chk is added to the target.
        check.setScript("{\"dependentDAGId\": \"w1\", \"dependentNodeId\": \"a\"}");
        WorkflowNode linked = convert(target, check).get(0);
        assertEquals("VIRTUAL", linked.getNodeType());
        assertNull(linked.getScript());
        assertEquals(List.of(new RelationPackage("a", "chk", RelationPackage.ReType.NODE)), target.getNodeRelations());

        // Relations are reset so the cases below can be checked for adding none.
        target.setNodeRelations(new ArrayList<>());
        check.setScript("{\"dependentDAGId\": \"w1\", \"dependentNodeId\": \"zz\"}");
        assertNull(convert(target, check).get(0).getScript(), "workflow found: script cleared");
        String missingWorkflow = "{\"dependentDAGId\": \"w9\", \"dependentNodeId\": \"a\"}";
        check.setScript(missingWorkflow);
        assertEquals(missingWorkflow, convert(target, check).get(0).getScript(), "workflow not found: script kept");
        // A null script still converts to VIRTUAL, and none of the three cases after the reset
        // added a relation.
        check.setScript(null);
        assertEquals("VIRTUAL", convert(target, check).get(0).getNodeType());
        assertTrue(target.getNodeRelations().isEmpty());
    }

    @Test
    void lindormSparkSqlGetsSparkConfOtherJobsStayAsTheyAre() {
        Workflow target = new Workflow();
        WorkflowNode sqlJob = node("s", "LINDORM_SPARK", null, null);
        // jobType sql turns the node into LINDORM_SPARK_SQL, with the inner configs object as
        // sparkConf. Configs that do not parse give {} below.
        sqlJob.setCustomProperties(new HashMap<>(Map.of("jobType", "sql", "configs", "{\"configs\": {\"spark.driver.cores\": \"2\"}}")));
        WorkflowNode sql = convert(target, sqlJob).get(0);
        assertEquals("LINDORM_SPARK_SQL", sql.getNodeType());
        assertEquals("{\"spark.driver.cores\":\"2\"}", prop(sql, "sparkConf"));
        assertNull(prop(sql, "datasource"));
        sqlJob.getCustomProperties().put("configs", "{spark.driver.cores: 2");
        assertEquals("{}", prop(convert(target, sqlJob).get(0), "sparkConf"), "unparseable configs");

        // Without configs sparkConf is also {}, and ld#s gives datasource ld, the part before #.
        WorkflowNode bareSql = node("t", "LINDORM_SPARK", null, "ld#s");
        bareSql.setCustomProperties(new HashMap<>(Map.of("jobType", "sql")));
        WorkflowNode noConf = convert(target, bareSql).get(0);
        assertEquals("{}", prop(noConf, "sparkConf"));
        assertEquals("ld", prop(noConf, "datasource"));

        // Any other jobType, or no custom properties at all, leaves the type and the properties
        // unchanged.
        WorkflowNode jarJob = node("j", "LINDORM_SPARK", null, "ld#s");
        jarJob.setCustomProperties(new HashMap<>(Map.of("jobType", "jar", "configs", "{\"configs\": {}}")));
        WorkflowNode jar = convert(target, jarJob).get(0);
        assertEquals("LINDORM_SPARK", jar.getNodeType());
        assertEquals(Map.of("jobType", "jar", "configs", "{\"configs\": {}}"), jar.getCustomProperties());
        assertEquals("LINDORM_SPARK", convert(target, node("k", "LINDORM_SPARK", null, null)).get(0).getNodeType());
    }

    @Test
    void unknownTypeIsNodeTypeNotFoundReportedByHost() throws IOException {
        Workflow target = new Workflow();
        // VIRTUAL nodes are handled by DefaultNodeConvert.
        assertInstanceOf(DefaultNodeConvert.class, new DmsConvertFactory().getNodeListConvert("VIRTUAL", context, target));
        BwmException e = assertThrows(BwmException.class, () -> convert(target, node("u", "NO_SUCH_TYPE", null, null)));
        assertEquals(BwmServiceErrorCode.NODE_TYPE_NOT_FOUND, e.getErrorCode());

        // The sample holds an unknown type, so the host catches the BwmException: code 1, the
        // error code in the message, and no out.json.
        String output = runHost("dms-unknown-package.json");
        assertTrue(output.startsWith("1\n") && output.contains("dms-dw-converter failed:") && output.contains("NODE_TYPE_NOT_FOUND"), output);
        assertTrue(Files.notExists(dir.resolve("out.json")));
    }
}
