package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.gis.geodb.field.FieldType;

/**
 * Stand-in for the platform's field helpers.
 */
public class FieldUtil {

    /**
     * Display name of a field type, as written in Excel field templates.
     */
    public static String getFieldTypeStr(FieldType fieldType) {
        return fieldType == null ? FieldType.Unknown.getDesc() : fieldType.getDesc();
    }
}
