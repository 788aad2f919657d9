package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's field of a query result.
 */
@Data
@NoArgsConstructor
public class ReturnField {
    private String name;
    private String alias;
    /** a FieldType value */
    private Integer type;

    public ReturnField(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public ReturnField(String name, String alias, Integer type) {
        this(name, alias);
        this.type = type;
    }
}
