package com.garralin.adf.dms.datasource.dto;

import lombok.Data;

/**
 * Stand-in for the platform's dataset list item.
 */
@Data
public class SimpleDatasetDTO {
    private String id;
    private String name;
    private String aliasName;
    private String desc;
    private Integer datasetType;
    private Integer datumType;
}
