package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's feature class: a table with a geometry column. A null filter means
 * every row.
 */
public interface IFeatureClass extends ITable {
    String getFullName();

    String getShapeFieldName();

    FeatureType getFeatureType();

    ISpatialReferenceSystem getSpatialReferenceSystem();

    IEnvelope getExtent();

    void updateExtent();

    void createSpatialIndex();

    void delete();

    long featureCount(IQueryFilter filter);

    long deleteFeature(IQueryFilter filter);

    IFeatureCursor searchFeature(IQueryFilter filter);

    IFeatureCursor updateFeature(IQueryFilter filter);

    IFeatureCursor insertFeature();

    IFeature createFeature();
}
