/*
 * Builds Workflow objects from the first sheet of a binary .xls workbook and appends them to a
 * package's workflow list. The header row maps column titles to indexes. Each later row is read as
 * trimmed text for each titled column and grouped under a workflow by id. It then becomes one
 * node, plus one node relation for each upstream id. Workflows are gathered in a LinkedHashMap and
 * added only after the whole sheet is read, so a read error leaves the package list unchanged.
 */
package com.aliyun.migration.workflow.migration.common.file;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads the statistic report (.xls) of a package: the first sheet, a header row naming the
 * columns, then one row per node under its workflow. Columns: workflowId, workflowName, nodeId,
 * nodeName, nodeType, owner, script and upstream (ids of the nodes of the same workflow it runs
 * after, comma separated). A row without a workflowId takes its workflowName as id.
 */
public class BwmPackageXlsReportFileOperator {

    private BwmPackageXlsReportFileOperator() {
    }

    /** Adds the report's workflows to the package's list, in the order they first appear. */
    public static void getChangeFromStatisticXls(WorkflowProjectPackage projectPackage, File xls) throws IOException {
        Map<String, Workflow> workflows = new LinkedHashMap<>();
        // DataFormatter returns each cell as its displayed text, so a numeric id cell holding 12
        // reads as "12", and a missing cell gives an empty string.
        DataFormatter formatter = new DataFormatter();
        // HSSFWorkbook reads only the binary .xls format, and both the stream and the workbook are
        // closed when the block ends, even on failure.
        try (InputStream in = Files.newInputStream(xls.toPath()); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> columns = new HashMap<>();
            // If the header row is absent, no column is mapped, so every data row lacks a nodeId
            // and is skipped.
            Row header = sheet.getRow(sheet.getFirstRowNum());
            // getLastCellNum is one past the last cell index. When two columns share a title, the
            // later column's index wins because put overwrites.
            for (int c = 0; header != null && c < header.getLastCellNum(); c++) {
                columns.put(formatter.formatCellValue(header.getCell(c)).trim(), c);
            }
            // A missing row in this range comes back as null and is read as all empty cells.
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> cells = new HashMap<>();
                columns.forEach((name, c) -> cells.put(name, row == null ? "" : formatter.formatCellValue(row.getCell(c)).trim()));
                String workflowName = cells.getOrDefault("workflowName", "");
                // For example, an empty workflowId with workflowName "daily" gives the id "daily",
                // so rows with the same name merge into one workflow.
                String workflowId = StringUtils.defaultIfBlank(cells.get("workflowId"), workflowName);
                // Rows with neither a workflow id nor a name, or with no nodeId column or value,
                // are dropped without error.
                if (StringUtils.isBlank(workflowId) || StringUtils.isBlank(cells.get("nodeId"))) {
                    continue;
                }
                // The workflow name is taken from the first row for each id, and later rows with
                // another name do not change it.
                Workflow workflow = workflows.computeIfAbsent(workflowId, id -> newWorkflow(id, workflowName));
                workflow.getWorkflowNodes().add(toNode(cells));
                // split drops only empty pieces, so " a, ,b" gives " a", " " and "b". The blank
                // piece is skipped and the others are trimmed to "a" and "b". Upstream ids are not
                // checked against the sheet's nodes.
                for (String upstream : StringUtils.split(cells.getOrDefault("upstream", ""), ',')) {
                    if (StringUtils.isNotBlank(upstream)) {
                        workflow.getNodeRelations().add(new RelationPackage(upstream.trim(), cells.get("nodeId"), RelationPackage.ReType.NODE));
                    }
                }
            }
        }
        projectPackage.getWorkflowList().addAll(workflows.values());
    }

    private static Workflow newWorkflow(String id, String name) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(StringUtils.defaultIfBlank(name, id));
        // These lists start empty and mutable so the row loop can add to them, and nothing in this
        // reader fills the file list.
        workflow.setWorkflowNodes(new ArrayList<>());
        workflow.setNodeRelations(new ArrayList<>());
        workflow.setFiles(new ArrayList<>());
        return workflow;
    }

    private static WorkflowNode toNode(Map<String, String> cells) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(cells.get("nodeId"));
        node.setNodeName(StringUtils.defaultIfBlank(cells.get("nodeName"), cells.get("nodeId")));
        // trimToNull stores an empty cell as null rather than as an empty string.
        node.setNodeType(StringUtils.trimToNull(cells.get("nodeType")));
        node.setOwner(StringUtils.trimToNull(cells.get("owner")));
        node.setScript(StringUtils.trimToNull(cells.get("script")));
        return node;
    }
}
