package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's row; names are matched case-insensitively.
 */
public interface IRow {
    Object getValue(String fieldName);

    void setValue(int index, Object value);

    void setValue(String fieldName, Object value);

    Object getObjectId();
}
