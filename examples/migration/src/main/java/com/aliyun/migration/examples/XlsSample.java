/*
 * Turns a tab-separated text file into a one-sheet .xls workbook with a sheet named nodes: one row
 * per input line and one text cell per field. The output folder is created before the file is
 * opened.
 */
package com.aliyun.migration.examples;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Makes an .xls report from a tab-separated text, one row a line:  XlsSample in.tsv out.xls
 */
public final class XlsSample {

    private XlsSample() {
    }

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        Path out = Path.of(args[1]);
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream stream = Files.newOutputStream(out)) {
            Sheet sheet = workbook.createSheet("nodes");
            for (int r = 0; r < lines.size(); r++) {
                Row row = sheet.createRow(r);
                // The -1 limit keeps trailing empty fields, so "a\tb\t" gives three cells with the
                // last one empty. Every cell is written as a string.
                String[] cells = lines.get(r).split("\t", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(stream);
        }
    }
}
