/*
 * Reads a metadata file into a field-to-value map, choosing the parser by extension. .txt and .mat
 * are parsed here as key/value lines, .xls and .xlsx go to MetaDataReader, and any other extension
 * throws. The switch is case-sensitive on whatever getExt returns.
 */
package com.garralin.imagedb.dataset.plugin.meta;

import com.garralin.adf.gis.fs.IFileset;
import com.garralin.webstore.input.plugin.meta.MetaDataReader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ImageMetaDataReader {
    /**
     * Matches a token made only of digits, the empty string included; it is used to spot a leading
     * line number.
     */
    private static Pattern pattern = Pattern.compile("[0-9]*");

    public static Map<String, String> readMeta(IFileset fileset) {
        String ext = fileset.getExt();
        switch(ext) {
            case ".txt":
            case ".mat":
                return readLandsatTxtMeta(fileset);
            case ".xls":
            case ".xlsx":
                return MetaDataReader.readMeta(fileset);
            default:
                throw new RuntimeException("不支持的元数据文件类型: " + ext);
        }
    }

    private static Map<String, String> readLandsatTxtMeta(IFileset fileset) {
        String[] values = MetaDataReader.readFileLines(fileset);
        Map<String, String> metaData = new HashMap<String, String>(0);
        for(String value : values) {
            // Each trimmed line is split once on runs of whitespace or "=", e.g. SUN_AZIMUTH =
            // 140.5 gives SUN_AZIMUTH and 140.5. Lines with no separator are skipped.
            String[] contents = value.trim().split("[\\s=]+", 2) ;
            if(contents.length >= 2) {
                String fldName = null;
                String fldValue = null;
                // A numeric first token is treated as a line number and the rest is split again,
                // e.g. 12 ROWS = 7 gives ROWS and 7.
                if(pattern.matcher(contents[0]).matches()) {
                    contents = contents[1].split("[\\s=]+", 2) ;
                    if(contents.length < 2) continue;
                    fldName = contents[0];
                    fldValue = contents[1];
                }
                else {
                    fldName = contents[0];
                    fldValue = contents[1];
                }
                // Empty names are skipped, surrounding double quotes are stripped from values, and
                // a later duplicate name overwrites an earlier one.
                if(fldName == null || fldName.length() <= 0) continue;
                if(fldValue.startsWith("\"") && fldValue.endsWith("\"")) {
                    fldValue = fldValue.substring(1, fldValue.length() - 1);
                }
                metaData.put(fldName, fldValue);
            }
        }
        return metaData;
    }
}
