package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's geodatabase workspace. Names are matched case-insensitively; a
 * missing dataset opens as null. A mosaic dataset X keeps its catalog in the feature class
 * GWMD_X_CAT.
 */
public interface IFeatureWorkspace {
    IFeatureClass openFeatureClass(String name);

    ITable openTable(String name);

    IMosaicDataset openMosaicDataset(String name);

    IGeoDataset openGeoDataset(String name);

    /**
     * Creates a feature class with an objectid column, the given fields and a geometry column
     * named shapeFieldName (taken from a Shape field of fields when one is there).
     */
    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String configKeyword);

    /**
     * Creates a mosaic dataset: its registry row and its catalog GWMD_name_CAT with the given
     * attribute fields.
     */
    IMosaicDataset createMosaicDataset(String name, int srid, IFields attributeFields);

    Boolean datasetExist(String name);

    int excuteSql(String sql);

    Map<String, Object> queryOne(String sql);

    List<Map<String, Object>> queryList(String sql);

    Object queryScalar(String sql);

    void close();
}
