package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.dms.datasource.util.DatasetUtil;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's decoded dataset id: data source key, dataset kind and name
 * ("public.x"; the short name has no schema).
 */
@Data
@NoArgsConstructor
public class DatasetNameInfo {
    private String dsKey;
    private Integer type;
    private String name;
    private String shortName;

    public DatasetNameInfo(String datasetId) {
        DatasetNameInfo info = DatasetUtil.getDatasetNameInfo(datasetId);
        this.dsKey = info.getDsKey();
        this.type = info.getType();
        this.name = info.getName();
        this.shortName = info.getShortName();
    }
}
