/*
 * Describes a candidate image by id, cloud value, acquisition time, footprint geometry and the
 * grid cells it covers, plus a mutable score that a scorer writes back.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import java.time.LocalDateTime;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;

/**
 * 影像
 *
 */
public class Image {
    private String id;
    private double cloud;
    private LocalDateTime time;
    private Geometry geometry;
    private Set<Grid> grids;

    /**
     * Stays 0 until a scorer sets it through setScore.
     */
    private double score;

    public Image() {
    }

    public Image(String id, double cloud, LocalDateTime time, Set<Grid> grids, Geometry geometry) {
        this.id = id;
        this.cloud = cloud;
        this.time = time;
        this.grids = grids;
        this.geometry= geometry;
    }

    public String getId() {
        return id;
    }

    public double getCloud() {
        return cloud;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Set<Grid> getGrids() {
        return grids;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public static Image create(String id, double cloud, LocalDateTime time, Set<Grid> grids, Geometry geometry) {
        return new Image(id, cloud, time, grids, geometry);
    }

    /**
     * Identity rests on id alone, and equals and hashCode dereference it, so an Image from the
     * no-argument constructor must get no place in a set or map key, which is how the scorer keeps
     * images.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Image image = (Image) obj;
        return id.equals(image.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
