package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for the platform's geometry factory functions: WKT in, JTS underneath.
 */
public final class GeometryFunc {
    static final GeometryFactory FACTORY = new GeometryFactory();

    private GeometryFunc() {
    }

    /**
     * The geometry of a WKT (an EWKT "SRID=n;" prefix is skipped), or null for null, blank or
     * unparsable input.
     */
    public static IGeometry createGeometry(String wkt) {
        if (wkt == null || wkt.isBlank()) return null;
        String text = wkt.trim();
        if (text.regionMatches(true, 0, "SRID=", 0, 5) && text.indexOf(';') > 0) text = text.substring(text.indexOf(';') + 1);
        try {
            return new JtsGeometry(new WKTReader(FACTORY).read(text));
        } catch (Exception e) {
            return null;
        }
    }

    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax) {
        return new Envelope(xmin, ymin, xmax, ymax);
    }
}
