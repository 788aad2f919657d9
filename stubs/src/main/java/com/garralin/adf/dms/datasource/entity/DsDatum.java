package com.garralin.adf.dms.datasource.entity;

import java.util.Date;

import lombok.Data;

/**
 * Stand-in for the platform's registry row of a datum dataset (table tbdm_datum).
 */
@Data
public class DsDatum {
    private String id;
    private String dsKey;
    private String name;
    private String aliasName;
    private String description;
    /** a DatumDatasetTypeEnum value */
    private Integer datumType;
    private String geoDatasetId;
    private Date createTime;
}
