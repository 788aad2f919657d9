package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

/**
 * Stand-in for the platform's filter building: the condition of a batch edit as the where clause.
 */
public class SpatailQueryUtil {

    public static SpatialQueryFilter buildFilter(QueryFilterBasicDTO filterDTO, ITable table) {
        SpatialQueryFilter filter = new SpatialQueryFilter();
        filter.setWhereClause(filterDTO.getCondition());
        return filter;
    }
}
