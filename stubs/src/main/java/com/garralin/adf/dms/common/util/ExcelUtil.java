package com.garralin.adf.dms.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the platform's Excel helpers, on Apache POI.
 */
public class ExcelUtil {

    /**
     * Writes the rows (the first one is the header) as one .xlsx sheet.
     */
    public static void writeExcel(List<List<Object>> rows, OutputStream out) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i);
                List<Object> values = rows.get(i);
                for (int j = 0; j < values.size(); j++) {
                    Object value = values.get(j);
                    if (value instanceof Number) {
                        row.createCell(j).setCellValue(((Number) value).doubleValue());
                    } else {
                        row.createCell(j).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            workbook.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("Excel写入失败：" + e.getMessage(), e);
        }
    }
}
