/*
 * Tests drive MigrationHost.run end to end by plugin keyword, each in a fresh temporary directory.
 * The run helper writes the task JSON to task.json there, captures what the host prints, and
 * returns the exit code and that text joined by a newline, so assertions can match a prefix such
 * as "0\n" for the code. The xls helper builds the spreadsheet a reader task points at. readerTask
 * supplies relative source and export paths, which the assertions expect to resolve inside that
 * same directory. The tests cover an unknown keyword, a full read into an exported package, paths
 * that yield no result, and a converter that returns null.
 */
package com.aliyun.migration.examples;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.bwm.xls.reader.module.BwmXlsReader;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegistry;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.ixvono.migration.transform.dw.airflow.module.Ariflow2DolphinV3Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationHostTest {

    /**
     * JUnit injects a new directory for each test, so files such as out/package.json written by
     * one test do not show up in another.
     */
    @TempDir
    Path dir;

    private String run(String keyword, String task) throws IOException {
        Path file = Files.writeString(dir.resolve("task.json"), task);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically and encodes UTF-8, which matches the UTF-8
        // decoding of the captured bytes on the next line.
        int code = MigrationHost.run(keyword, file, new PrintStream(out, true, StandardCharsets.UTF_8));
        return code + "\n" + out.toString(StandardCharsets.UTF_8);
    }

    /** Cells that parse as numbers are written as numeric cells, as a spreadsheet would hold them. */
    private void xls(String name, String... rows) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve(name))) {
            for (int r = 0; r < rows.length; r++) {
                // Row 0 creates the workbook's only sheet; every later row is added to that sheet
                // at index r.
                Row row = workbook.getNumberOfSheets() == 0 ? workbook.createSheet().createRow(r) : workbook.getSheetAt(0).createRow(r);
                // The -1 limit keeps trailing empty cells: "load|7|wf1|sales|ODPS_SQL|select
                // 1||ann" gives 8 cells with an empty upstream, and "||||||" gives 7 empty string
                // cells rather than none.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Only all-digit text becomes numeric, so "7" is stored as 7.0 while "s1" and
                    // "select 1" stay strings; the assertions later expect a node id back as "8",
                    // not "8.0".
                    if (cells[c].matches("\\d+")) {
                        row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
                    } else {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            workbook.write(out);
        }
    }

    private static String readerTask(String source) {
        return "{\"properties\":{\"source-file-path\":\"" + source + "\",\"export-file-path\":\"out/package.json\",\"project\":\"demo\"}}";
    }

    @Test
    void loadsEverySupervisorAndReportsUnknownKeyword() throws IOException {
        // An unknown keyword is expected to give exit code 2 and a listing of the keywords that
        // did load.
        String out = run("no-such-plugin", "{}");
        assertTrue(out.startsWith("2\n"), out);
        assertTrue(out.contains("unknown keyword: no-such-plugin"), out);
        assertTrue(out.contains("airflow-dolphinv3-converter") && out.contains("bwm-xls-reader"), out);
        assertEquals(BwmXlsReader.class.getName(), BwmPluginRegistry.getClassName("bwm-xls-reader"));
    }

    @Test
    void readsXlsReportIntoExportedPackage() throws IOException {
        // The header row names the columns. The blank row and the last row, which has an empty
        // workflowId and a non-numeric nodeId, test how the reader handles sparse input.
        xls("report.xls",
                "nodeName|nodeId|workflowId|workflowName|nodeType|script|upstream|owner",
                "load|7|wf1|sales|ODPS_SQL|select 1||ann",
                "report|8|wf1|sales|DIDE_SHELL|echo ok|7|bob",
                "||||||",
                "copy|s1||sync|DI|||");
        String out = run("bwm-xls-reader", readerTask("report.xls"));
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("written: " + dir.resolve("out/package.json")), out);

        WorkflowProjectPackage pkg = BwmJsonUtil.parseObject(Files.readString(dir.resolve("out/package.json")), WorkflowProjectPackage.class);
        assertEquals("demo", pkg.getWorkflowProject().getName());
        // The last row has no workflowId, so the expected id "sync" is its workflow name, and the
        // blank row adds no workflow.
        assertEquals(List.of("wf1", "sync"), pkg.getWorkflowList().stream().map(Workflow::getWorkflowId).collect(Collectors.toList()));
        Workflow sales = pkg.getWorkflowList().get(0);
        assertEquals("sales", sales.getWorkflowName());
        WorkflowNode report = sales.getWorkflowNodes().get(1);
        assertEquals(List.of("8", "report", "DIDE_SHELL", "echo ok", "bob"),
                List.of(report.getNodeId(), report.getNodeName(), report.getNodeType(), report.getScript(), report.getOwner()));
        // The upstream cell "7" on the report row becomes a single NODE relation from load to
        // report.
        assertEquals(List.of(new RelationPackage("7", "8", RelationPackage.ReType.NODE)), sales.getNodeRelations());
        assertEquals(1, pkg.getWorkflowList().get(1).getWorkflowNodes().size());
    }

    @Test
    void readerGivesNothingForBlankMissingOrNonXlsPath() throws IOException {
        // The uppercase .XLS extension is expected to count as non-xls, alongside an empty path
        // and a file that does not exist.
        xls("report.XLS", "workflowId|nodeId", "wf|n");
        for (String source : List.of("", "missing.xls", "report.XLS")) {
            String out = run("bwm-xls-reader", readerTask(source));
            assertTrue(out.contains("bwm-xls-reader produced nothing: read() returned null"), source + ": " + out);
            // This is checked after each source, so any one case that writes a package fails the
            // test.
            assertFalse(Files.exists(dir.resolve("out/package.json")), source);
        }
    }

    @Test
    void airflowConverterIsCreatedByKeywordAndProducesNothing() throws IOException {
        // The source package is minimal, with one workflow holding one node, and the converter
        // still returns null for it.
        Files.writeString(dir.resolve("source.json"), "{\"workflowList\":[{\"workflowId\":\"w\",\"workflowNodes\":[{\"nodeId\":\"n\"}]}]}");
        String out = run("airflow-dolphinv3-converter", "{\"sourcePackage\":\"source.json\",\"exportPath\":\"out/converted.json\"}");
        // A null result is not treated as an error: the exit code stays 0 and no export file
        // appears.
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("airflow-dolphinv3-converter: " + Ariflow2DolphinV3Converter.class.getName()), out);
        assertTrue(out.contains("produced nothing: convert() returned null") && out.contains("nothing written"), out);
        assertFalse(Files.exists(dir.resolve("out/converted.json")));
    }
}
