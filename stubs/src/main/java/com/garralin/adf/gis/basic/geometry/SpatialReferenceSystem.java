package com.garralin.adf.gis.basic.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's spatial reference system: an EPSG code, geographic or projected as
 * proj4j's EPSG table says.
 */
public class SpatialReferenceSystem implements ISpatialReferenceSystem {
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final Map<Integer, Optional<CoordinateReferenceSystem>> CRS_CACHE = new ConcurrentHashMap<>();
    private static final Set<Integer> GEOGRAPHIC = Set.of(4326, 4490, 4214, 4610);

    private final Integer srid;
    private final SpatialReferenceSystemType type;

    public SpatialReferenceSystem(int srid) {
        this.srid = srid;
        if (srid <= 0) {
            type = SpatialReferenceSystemType.Unknown;
        } else {
            CoordinateReferenceSystem crs = crs(srid);
            boolean geographic = crs == null ? GEOGRAPHIC.contains(srid) : Boolean.TRUE.equals(crs.isGeographic());
            type = geographic ? SpatialReferenceSystemType.Geographic : SpatialReferenceSystemType.Projected;
        }
    }

    @Override
    public Integer getSrid() {
        return srid;
    }

    @Override
    public SpatialReferenceSystemType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "EPSG:" + srid;
    }

    static CoordinateReferenceSystem crs(int srid) {
        return CRS_CACHE.computeIfAbsent(srid, s -> {
            try {
                return Optional.ofNullable(CRS_FACTORY.createFromName("EPSG:" + s));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    static CoordinateTransform transform(int from, int to) {
        CoordinateReferenceSystem source = crs(from), target = crs(to);
        if (source == null || target == null) throw new IllegalArgumentException("unknown EPSG code " + (source == null ? from : to));
        return new CoordinateTransformFactory().createTransform(source, target);
    }
}
