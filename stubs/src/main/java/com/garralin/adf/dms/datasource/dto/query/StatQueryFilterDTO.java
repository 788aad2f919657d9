package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

/**
 * Stand-in for the platform's statistics filter: rows matching condition counted per value of
 * groupField (all together when it is empty).
 */
@Data
public class StatQueryFilterDTO {
    private String condition;
    private String groupField;
}
