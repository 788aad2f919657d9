package com.garralin.adf.dms.datasource.dto.edit;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's batch delete: the records of a dataset that match the condition.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataBatchDeleteDTO extends QueryFilterBasicDTO {
    private String datasetId;
}
