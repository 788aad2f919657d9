package com.garralin.adf.dms.datasource.dto.edit;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's batch update: updateField of the records that match the condition
 * gets the value of the SQL expression updateValueScript, row by row.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataBatchUpdateDTO extends QueryFilterBasicDTO {
    private String datasetId;
    private String updateField;
    private String updateValueScript;
}
