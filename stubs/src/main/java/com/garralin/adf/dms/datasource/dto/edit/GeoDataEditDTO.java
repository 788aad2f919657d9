package com.garralin.adf.dms.datasource.dto.edit;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the platform's edit of one feature's attributes.
 */
@Data
public class GeoDataEditDTO {
    private String datasetId;
    private Object objectId;
    private Map<String, Object> data;
}
