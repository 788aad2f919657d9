/*
 * Pairs the cells a query boundary crosses with the cells wholly inside the query; both sets start
 * empty, so the no-argument result means no cells.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import java.util.HashSet;
import java.util.Set;

public class GridResult {
    private Set<Grid> boundary=new HashSet<>(); //边界相交网格
    private Set<Grid> interior=new HashSet<>(); //完全包含网格

    public GridResult() {
    }

    public GridResult(Set<Grid> boundary, Set<Grid> interior) {
        this.boundary = boundary;
        this.interior = interior;
    }

    public Set<Grid> getBoundary() {
        return boundary;
    }

    public void setBoundary(Set<Grid> boundary) {
        this.boundary = boundary;
    }

    public Set<Grid> getInterior() {
        return interior;
    }

    public void setInterior(Set<Grid> interior) {
        this.interior = interior;
    }
}
