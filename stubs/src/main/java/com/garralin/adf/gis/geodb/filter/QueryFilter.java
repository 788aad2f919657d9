package com.garralin.adf.gis.geodb.filter;

import lombok.Data;

/**
 * Stand-in for the platform's query filter. whereClause, subFields (the select list) and
 * postfixClause (appended after the where clause, e.g. group by / order by) are raw SQL.
 */
@Data
public class QueryFilter implements IQueryFilter {
    private String whereClause;
    private String subFields;
    private String postfixClause;
}
