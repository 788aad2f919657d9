/*
 * Reads a metadata file into a flat name/value map and picks the reader by extension: .txt and
 * .mat are parsed here line by line, .xls and .xlsx go to MetaDataReader, and anything else
 * throws.
 */
package com.garralin.imagedb.input.plugin.meta;

import com.garralin.adf.gis.fs.IFileset;
import com.garralin.webstore.input.plugin.meta.MetaDataReader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * @describe:读取元数据
 */

public class ImageMetaDataReader {
    /**
     * Matches an all-digit token, used to spot a leading number before the real field name.
     */
    private static Pattern pattern = Pattern.compile("[0-9]*");
    public static Map<String,String> readMeta(IFileset fileset){
        String ext=fileset.getExt();
        switch (ext.toLowerCase(Locale.ROOT)){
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
        Map<String, String> metaData = new HashMap<>(0);
        String fldName;
        String fldValue;
        for (String value : values) {
            // Each trimmed line splits once on the first run of spaces or '=', so "SUN_AZIMUTH =
            // 35.2" gives name SUN_AZIMUTH and value 35.2, and the value keeps its inner spaces. A
            // line like "12 NAME = v" drops the number and splits again.
            String[] contents = value.trim().split("[\\s=]+", 2);
            if (contents.length >= 2) {
                if (pattern.matcher(contents[0]).matches()) {
                    contents = contents[1].split("[\\s=]+", 2);
                    if (contents.length < 2)
                        continue;

                    fldName = contents[0];
                    fldValue = contents[1];
                } else {
                    fldName = contents[0];
                    fldValue = contents[1];
                }

                if (fldName == null || fldName.length() <= 0)
                    continue;

                // A value wrapped in double quotes is stored without them; a repeated name keeps
                // its last value.
                if (fldValue.startsWith("\"") && fldValue.endsWith("\""))
                    fldValue = fldValue.substring(1, fldValue.length() - 1);

                metaData.put(fldName, fldValue);
            }
        }
        return metaData;
    }
}
