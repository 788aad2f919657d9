package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's row cursor (search or insert).
 */
public interface ICursor {
    /**
     * The next row, or null at the end.
     */
    IRow nextRow();

    boolean insertRow(IRow row);

    void release();
}
