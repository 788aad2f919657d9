package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's kinds of spatial reference systems.
 */
public enum SpatialReferenceSystemType {
    Unknown,
    Geographic,
    Projected
}
