package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's envelope (bounding box).
 */
public interface IEnvelope {
    double getXMin();

    double getXMax();

    double getYMin();

    double getYMax();

    /**
     * The box as a polygon WKT.
     */
    String toWkt();
}
