package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import lombok.Data;

/**
 * Stand-in for the platform's dataset detail.
 */
@Data
public class DatasetDTO {
    private String id;
    private String name;
    private String aliasName;
    private String desc;
    private String dsKey;
    /** a DatasetTypeEnum value */
    private Integer datasetType;
    private Integer srid;
    private Integer featureType;
    private DatasetRenderDTO render;
}
