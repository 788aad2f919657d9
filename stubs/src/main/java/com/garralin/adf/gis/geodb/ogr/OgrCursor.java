package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's row and feature cursors of a file workspace: a search/update cursor
 * reading the OGR layer with the filter (lazily; what is left is kept in memory when the layer is
 * needed by another reading or a write; closing the feature class ends it), or an insert cursor.
 */
public class OgrCursor implements ICursor, IFeatureCursor {
    private final OgrFeatureClass featureClass;
    private final boolean search;
    private Predicate<IFeature> check;
    private boolean reading;
    private Iterator<OgrRow> rest;

    /**
     * An insert cursor.
     */
    OgrCursor(OgrFeatureClass featureClass) {
        this.featureClass = featureClass;
        this.search = false;
    }

    /**
     * A search/update cursor: the layer is read from its start with the filter.
     */
    OgrCursor(OgrFeatureClass featureClass, IQueryFilter filter) {
        this.featureClass = featureClass;
        this.search = true;
        this.check = featureClass.startReading(this, filter);
        this.reading = true;
    }

    @Override
    public IRow nextRow() {
        if (rest != null) return rest.hasNext() ? rest.next() : null;
        while (reading) {
            OgrRow row = featureClass.next(this);
            if (row == null) {
                end();
            } else if (check == null || check.test(row)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public IFeature nextFeature() {
        return (IFeature) nextRow();
    }

    @Override
    public boolean insertRow(IRow row) {
        featureClass.insert(ogrRow(row));
        return true;
    }

    @Override
    public boolean insertFeature(IFeature feature) {
        return insertRow(feature);
    }

    /**
     * Writes the changed values and geometry of a feature of this feature class back (by FID).
     */
    @Override
    public void updateFeature(IFeature feature) {
        featureClass.update(ogrRow(feature));
    }

    @Override
    public IFields getFields() {
        return featureClass.getFields();
    }

    @Override
    public void release() {
        if (reading) end();
        rest = null;
    }

    /**
     * Called by the feature class when the layer is needed elsewhere: the rows not read yet are
     * read now and kept.
     */
    void detach() {
        if (!search || !reading) return;
        List<OgrRow> rows = new ArrayList<>();
        for (OgrRow row = featureClass.next(this); row != null; row = featureClass.next(this)) {
            if (check == null || check.test(row)) rows.add(row);
        }
        reading = false;
        rest = rows.iterator();
    }

    /**
     * Called by the feature class when it is closed: the cursor has no more rows.
     */
    void cut() {
        reading = false;
        rest = null;
    }

    private void end() {
        reading = false;
        featureClass.stopReading(this);
    }

    private OgrRow ogrRow(IRow row) {
        if (row instanceof OgrRow) return (OgrRow) row;
        throw new IllegalArgumentException("not a row of a file workspace: " + row);
    }
}
