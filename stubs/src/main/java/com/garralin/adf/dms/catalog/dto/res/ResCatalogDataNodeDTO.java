package com.garralin.adf.dms.catalog.dto.res;

import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's resource catalogue data node (a dataset).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ResCatalogDataNodeDTO extends ResCatalogNodeDTO {
    private String datasetId;
    private Integer datasetType;
    private Integer datumType;
    private Boolean hasRender;
    private DatasetDTO dataset;
    private List<CatalogDataNodeFieldsDTO> fields;
}
