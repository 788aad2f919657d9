package com.garralin.adf.dms.datasource.dto.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's statistics row.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatQueryResultDTO {
    private Object value;
    private Long count;
}
