package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's geometry (JTS underneath, WKT in and out).
 */
public interface IGeometry {
    String toWkt();

    /**
     * A reprojected copy; with no source reference the copy is not reprojected.
     */
    IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to);

    IGeometry union(IGeometry other);

    IGeometry intersection(IGeometry other);

    IGeometry difference(IGeometry other);

    boolean intersects(IGeometry other);

    boolean isEmpty();

    /**
     * Planar area in the units of its reference system.
     */
    double getArea();

    IEnvelope getEnvelope();

    IGeometry clone();
}
