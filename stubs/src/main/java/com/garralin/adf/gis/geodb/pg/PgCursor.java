/*
 * Wraps an iterator over rows the table has already read, acting as a search or update cursor;
 * when built with null rows it is an insert cursor. Inserts and updates go straight to the table,
 * and any row that is not a PgRow is rejected with IllegalArgumentException.
 */
package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's row and feature cursors: a search/update cursor over the rows read,
 * or an insert cursor (no rows).
 */
public class PgCursor implements ICursor, IFeatureCursor {
    private final PgTable table;
    private Iterator<PgRow> rows;

    PgCursor(PgTable table, List<PgRow> rows) {
        this.table = table;
        this.rows = rows == null ? null : rows.iterator();
    }

    @Override
    public IRow nextRow() {
        return rows != null && rows.hasNext() ? rows.next() : null;
    }

    @Override
    public IFeature nextFeature() {
        return (IFeature) nextRow();
    }

    @Override
    public boolean insertRow(IRow row) {
        table.insert(pgRow(row));
        return true;
    }

    @Override
    public boolean insertFeature(IFeature feature) {
        return insertRow(feature);
    }

    @Override
    public void updateFeature(IFeature feature) {
        table.update(pgRow(feature));
    }

    @Override
    public IFields getFields() {
        return table.getFields();
    }

    @Override
    public void release() {
        rows = null;
    }

    private static PgRow pgRow(IRow row) {
        if (row instanceof PgRow) return (PgRow) row;
        throw new IllegalArgumentException("not a row of this geodatabase: " + row);
    }
}
