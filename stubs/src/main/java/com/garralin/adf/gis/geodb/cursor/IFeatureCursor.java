package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.field.IFields;

/**
 * Stand-in for the platform's feature cursor (search, update or insert).
 */
public interface IFeatureCursor {
    /**
     * The next feature, or null at the end.
     */
    IFeature nextFeature();

    boolean insertFeature(IFeature feature);

    /**
     * Writes the current feature of an update cursor back.
     */
    void updateFeature(IFeature feature);

    IFields getFields();

    void release();
}
