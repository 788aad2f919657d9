package com.garralin.adf.dms.datasource.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's query filter: paging (pageIndex from 0), order, and a spatial
 * filter by WKT geometries.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryFilterDTO extends QueryFilterBasicDTO {
    private Integer pageIndex;
    private Integer rows;
    private Boolean returnCount;
    private Boolean returnGeometry;
    private String orderBy;
    private String geometry;
    private List<String> geometryList;
    private SpatialRelationType relation;
}
