package com.garralin.adf.dms.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the platform's Excel helpers, on Apache POI.
 */
public class ExcelUtil {

    /**
     * Writes the rows (the first one is the header) as one .xlsx sheet.
     */
    public static void writeExcel(List<List<Object>> rows, OutputStream out) {
        write(new XSSFWorkbook(), rows, out);
    }

    /**
     * Writes the rows into one sheet of the workbook and the workbook to the stream.
     */
    static void write(Workbook workbook, List<List<Object>> rows, OutputStream out) {
        try (Workbook book = workbook) {
            Sheet sheet = book.createSheet();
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
            book.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("Excel写入失败：" + e.getMessage(), e);
        }
    }

    /**
     * Reads one sheet of an .xls/.xlsx stream (the first one when sheetName is empty) as rows of
     * header -> cell text; the first row is the header, blank rows are skipped. The stream is
     * closed.
     */
    public static List<Map<String, String>> readExcel(InputStream in, String sheetName) {
        List<Map<String, String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
            Sheet sheet = sheetName == null || sheetName.trim().isEmpty()
                    ? (workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null)
                    : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IllegalArgumentException("Excel工作表不存在：" + sheetName);
            }
            List<String> headers = new ArrayList<>();
            for (Row row : sheet) {
                if (headers.isEmpty()) {
                    for (int j = 0; j < row.getLastCellNum(); j++) {
                        headers.add(row.getCell(j) == null ? "" : formatter.formatCellValue(row.getCell(j)).trim());
                    }
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                boolean blank = true;
                for (int j = 0; j < headers.size(); j++) {
                    String value = row.getCell(j) == null ? "" : formatter.formatCellValue(row.getCell(j)).trim();
                    blank &= value.isEmpty();
                    if (!headers.get(j).isEmpty()) {
                        values.put(headers.get(j), value);
                    }
                }
                if (!blank) {
                    rows.add(values);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new IllegalStateException("Excel读取失败：" + e.getMessage(), e);
        }
    }

    /**
     * Every non-blank row of a .csv file (comma-separated, UTF-8) or of the first sheet of an
     * Excel file, as its cell texts; a header row is returned like any other.
     */
    public static List<List<String>> readExcelDataList(String filePath) {
        List<List<String>> rows = new ArrayList<>();
        try {
            if (filePath.toLowerCase(Locale.ROOT).endsWith(".csv")) {
                for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        List<String> cells = new ArrayList<>();
                        for (String cell : line.split(",", -1)) {
                            cells.add(cell.trim());
                        }
                        rows.add(cells);
                    }
                }
                return rows;
            }
            return readExcelDataList(Files.newInputStream(Paths.get(filePath)), null);
        } catch (IOException e) {
            throw new IllegalStateException("Excel读取失败：" + e.getMessage(), e);
        }
    }

    /**
     * Writes the rows (the first one is the header) as one sheet to a file: .xls (HSSF) or, for
     * any other name, .xlsx.
     */
    public static void writeExcel(List<List<Object>> rows, String filePath) {
        try (OutputStream out = Files.newOutputStream(Paths.get(filePath))) {
            write(filePath.toLowerCase(Locale.ROOT).endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(), rows, out);
        } catch (IOException e) {
            throw new IllegalStateException("Excel写入失败：" + e.getMessage(), e);
        }
    }

    /**
     * Every non-blank row of one sheet of an .xls/.xlsx stream (the first one when sheetName is
     * empty), as its cell texts; a header row is returned like any other. The stream is closed.
     */
    public static List<List<String>> readExcelDataList(InputStream in, String sheetName) {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
            Sheet sheet = sheetName == null || sheetName.trim().isEmpty() ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IllegalArgumentException("Excel工作表不存在：" + sheetName);
            }
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (int j = 0; j < row.getLastCellNum(); j++) {
                    cells.add(row.getCell(j) == null ? "" : formatter.formatCellValue(row.getCell(j)).trim());
                }
                if (cells.stream().anyMatch(c -> !c.isEmpty())) {
                    rows.add(cells);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new IllegalStateException("Excel读取失败：" + e.getMessage(), e);
        }
    }
}
