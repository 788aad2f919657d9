package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.basic.geometry.IGeometry;

/**
 * Stand-in for the platform's feature: a row with a geometry.
 */
public interface IFeature extends IRow {
    IGeometry getGeometry();

    void setGeometry(IGeometry geometry);
}
