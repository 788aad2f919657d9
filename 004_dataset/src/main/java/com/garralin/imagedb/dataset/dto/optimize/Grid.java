/*
 * Represents one square cell of a regular grid, identified by column and row, carrying its
 * bounding envelope and polygon outline for spatial tests.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import java.util.Objects;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

/**
 * 网格实体
 *
 */
public class Grid {
    public final long col;
    public final long row;
    public final Envelope envelope;
    private final Polygon border;

    public Grid(long col, long row, Envelope envelope, Polygon border) {
        this.col = col;
        this.row = row;
        this.envelope = envelope;
        this.border = border;
    }

    /**
     * Joins column and row with an underscore, so col 3, row -2 gives "3_-2".
     */
    public String getId() {
        return col + "_" + row;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public Polygon getBorder() {
        return border;
    }

    /**
     * Equality and hash use only col and row, so cells built separately for the same index match
     * inside sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Grid grid = (Grid) o;
        return col == grid.col && row == grid.row;
    }

    @Override
    public int hashCode() {
        return Objects.hash(col, row);
    }
}
