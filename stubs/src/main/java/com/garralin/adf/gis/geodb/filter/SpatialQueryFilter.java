package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's spatial query filter: a query filter plus a geometry (in the
 * dataset's reference system) and a spatial relation (Intersects when not set).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SpatialQueryFilter extends QueryFilter {
    private IGeometry geometry;
    private SpatialRelationType spatialRel = SpatialRelationType.Intersects;
}
