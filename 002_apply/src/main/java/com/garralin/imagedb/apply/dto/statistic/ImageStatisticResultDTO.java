/*
 * Pairs the column descriptions of a statistic with its result rows, each row a map from string
 * keys to values.
 */
package com.garralin.imagedb.apply.dto.statistic;

import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ImageStatisticResultDTO {
    private List<ReturnField> fields;
    private List<Map<String, Object>> statResults;
}
