package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's geometry types.
 */
public enum GeometryType {
    Unknown,
    Point,
    Polyline,
    Polygon
}
