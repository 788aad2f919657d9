package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's spatial reference system (an EPSG code).
 */
public interface ISpatialReferenceSystem {
    Integer getSrid();

    SpatialReferenceSystemType getType();
}
