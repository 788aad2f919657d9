package com.garralin.adf.gis.basic.geometry;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's spatial reference functions: EPSG codes only.
 */
public final class SpatialReferenceSystemFunc {
    private static final Pattern EPSG_CODE = Pattern.compile("(?i)^EPSG:\\s*(\\d+)$");
    private static final Pattern AUTHORITY = Pattern.compile("(?i)(?:AUTHORITY|ID)\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*]");

    private SpatialReferenceSystemFunc() {
    }

    public static ISpatialReferenceSystem createSpatialReference(int srid) {
        return new SpatialReferenceSystem(srid);
    }

    /**
     * From "EPSG:n", a plain number or a WKT (the last EPSG authority in it); null when none is
     * found.
     */
    public static ISpatialReferenceSystem createSpatialReference(String definition) {
        if (definition == null || definition.isBlank()) return null;
        String text = definition.trim();
        if (text.matches("\\d+")) return new SpatialReferenceSystem(Integer.parseInt(text));
        Matcher m = EPSG_CODE.matcher(text);
        if (m.matches()) return new SpatialReferenceSystem(Integer.parseInt(m.group(1)));
        m = AUTHORITY.matcher(text);
        String code = null;
        while (m.find()) code = m.group(1);
        return code == null ? null : new SpatialReferenceSystem(Integer.parseInt(code));
    }

    /**
     * Same SRID; two nulls are equal.
     */
    public static boolean equals(ISpatialReferenceSystem a, ISpatialReferenceSystem b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.getSrid(), b.getSrid());
    }
}
