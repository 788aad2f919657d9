package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's geometry: a JTS geometry, WKT out. Reprojection uses proj4j with
 * EPSG codes (geographic coordinates are x = longitude, y = latitude).
 */
public class JtsGeometry implements IGeometry {
    private static final Logger log = LoggerFactory.getLogger(JtsGeometry.class);

    private final Geometry geometry;

    public JtsGeometry(Geometry geometry) {
        if (geometry == null) throw new IllegalArgumentException("geometry is null");
        this.geometry = geometry;
    }

    public Geometry getJtsGeometry() {
        return geometry;
    }

    @Override
    public String toWkt() {
        return new WKTWriter().write(geometry);
    }

    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        Geometry copy = geometry.copy();
        if (from == null || to == null || from.getSrid() == null || to.getSrid() == null || from.getSrid().equals(to.getSrid())) {
            return new JtsGeometry(copy);
        }
        try {
            CoordinateTransform transform = SpatialReferenceSystem.transform(from.getSrid(), to.getSrid());
            copy.apply(new CoordinateSequenceFilter() {
                private final ProjCoordinate in = new ProjCoordinate();
                private final ProjCoordinate out = new ProjCoordinate();

                @Override
                public void filter(CoordinateSequence seq, int i) {
                    in.x = seq.getX(i);
                    in.y = seq.getY(i);
                    transform.transform(in, out);
                    seq.setOrdinate(i, 0, out.x);
                    seq.setOrdinate(i, 1, out.y);
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public boolean isGeometryChanged() {
                    return true;
                }
            });
        } catch (RuntimeException e) {
            log.warn("投影转换失败 EPSG:{} -> EPSG:{}: {}", from.getSrid(), to.getSrid(), e.getMessage());
            return null;
        }
        return copy.isEmpty() ? null : new JtsGeometry(copy);
    }

    @Override
    public IGeometry union(IGeometry other) {
        Geometry g = jts(other);
        return new JtsGeometry(g == null ? geometry.copy() : geometry.union(g));
    }

    @Override
    public IGeometry intersection(IGeometry other) {
        Geometry g = jts(other);
        return new JtsGeometry(g == null ? geometry.getFactory().createGeometryCollection() : geometry.intersection(g));
    }

    @Override
    public IGeometry difference(IGeometry other) {
        Geometry g = jts(other);
        return new JtsGeometry(g == null ? geometry.copy() : geometry.difference(g));
    }

    @Override
    public boolean intersects(IGeometry other) {
        Geometry g = jts(other);
        return g != null && geometry.intersects(g);
    }

    @Override
    public boolean isEmpty() {
        return geometry.isEmpty();
    }

    @Override
    public double getArea() {
        return geometry.getArea();
    }

    /**
     * The bounding box, or null for an empty geometry.
     */
    @Override
    public IEnvelope getEnvelope() {
        if (geometry.isEmpty()) return null;
        org.locationtech.jts.geom.Envelope e = geometry.getEnvelopeInternal();
        return new Envelope(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
    }

    @Override
    public IGeometry clone() {
        return new JtsGeometry(geometry.copy());
    }

    @Override
    public String toString() {
        return toWkt();
    }

    private static Geometry jts(IGeometry other) {
        if (other == null) return null;
        if (other instanceof JtsGeometry) return ((JtsGeometry) other).geometry;
        IGeometry parsed = GeometryFunc.createGeometry(other.toWkt());
        return parsed == null ? null : ((JtsGeometry) parsed).geometry;
    }
}
