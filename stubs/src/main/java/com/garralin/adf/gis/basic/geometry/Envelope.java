package com.garralin.adf.gis.basic.geometry;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's envelope: a bounding box, written as a polygon WKT.
 */
public class Envelope implements IEnvelope {
    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;

    public Envelope(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    @Override
    public double getXMin() {
        return xMin;
    }

    @Override
    public double getXMax() {
        return xMax;
    }

    @Override
    public double getYMin() {
        return yMin;
    }

    @Override
    public double getYMax() {
        return yMax;
    }

    @Override
    public String toWkt() {
        String x0 = num(xMin), y0 = num(yMin), x1 = num(xMax), y1 = num(yMax);
        return "POLYGON((" + x0 + " " + y0 + ", " + x1 + " " + y0 + ", " + x1 + " " + y1 + ", " + x0 + " " + y1 + ", " + x0 + " " + y0 + "))";
    }

    @Override
    public String toString() {
        return toWkt();
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
