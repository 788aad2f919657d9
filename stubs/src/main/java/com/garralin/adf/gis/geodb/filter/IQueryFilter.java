package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's query filter: a raw SQL where clause.
 */
public interface IQueryFilter {
    String getWhereClause();

    void setWhereClause(String whereClause);
}
