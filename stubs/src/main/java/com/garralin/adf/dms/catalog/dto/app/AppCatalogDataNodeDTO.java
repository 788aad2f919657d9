package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's application catalogue data node: a dataset, with the datum type of
 * its detail.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppCatalogDataNodeDTO extends AppCatalogNodeDTO {
    private String datasetId;
    private Integer datumType;
    private DatasetDTO dataset;
}
