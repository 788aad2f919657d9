package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's spatial relations.
 */
public enum SpatialRelationType {
    Intersects,
    Contains,
    Within,
    Disjoint,
    Touches,
    Overlaps,
    Crosses
}
