package com.garralin.adf.dms.datasource.dto.renderindex;

import lombok.Data;

/**
 * Stand-in for the platform's render index (published map service) of a dataset.
 */
@Data
public class DatasetRenderDTO {
    private String datasetId;
    private String serviceName;
    private Integer serviceType;
    private String url;
    private String styleId;
}
