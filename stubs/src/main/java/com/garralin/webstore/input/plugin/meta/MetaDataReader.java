package com.garralin.webstore.input.plugin.meta;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.fs.IFileset;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in for the import framework's metadata file reader: key/value Excel sheets and text lines.
 */
public final class MetaDataReader {

    private MetaDataReader() {
    }

    /**
     * Reads the first sheet of an .xls/.xlsx file as key/value pairs: the first column of each row
     * is the key, the second its value (cell text as shown); rows without a key are skipped and a
     * repeated key keeps its last value.
     */
    public static Map<String, String> readMeta(IFileset file) {
        Map<String, String> meta = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = file.openFileStream(); Workbook workbook = WorkbookFactory.create(in)) {
            if (workbook.getNumberOfSheets() == 0) {
                return meta;
            }
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                String key = row.getCell(0) == null ? "" : formatter.formatCellValue(row.getCell(0)).trim();
                if (key.isEmpty()) {
                    continue;
                }
                String value = row.getCell(1) == null ? "" : formatter.formatCellValue(row.getCell(1)).trim();
                meta.put(key, value);
            }
            return meta;
        } catch (IOException e) {
            throw new UncheckedIOException("元数据文件读取失败：" + file.getFullPath(), e);
        }
    }

    /**
     * The lines of a text file; the charset is UTF-8 (with or without BOM) when the bytes decode
     * as UTF-8, GBK otherwise.
     */
    public static String[] readFileLines(IFileset file) {
        try (InputStream in = file.openFileStream()) {
            byte[] bytes = in.readAllBytes();
            String text = new String(bytes, FileUtil.getFileCharset(bytes));
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            return text.split("\\r?\\n");
        } catch (IOException e) {
            throw new UncheckedIOException("文件读取失败：" + file.getFullPath(), e);
        }
    }
}
