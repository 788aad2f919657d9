package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

/**
 * Stand-in for the platform's basic query filter: condition is a raw SQL where clause, fields a
 * comma list of columns or SQL expressions.
 */
@Data
public class QueryFilterBasicDTO {
    private String condition;
    private String fields;
}
