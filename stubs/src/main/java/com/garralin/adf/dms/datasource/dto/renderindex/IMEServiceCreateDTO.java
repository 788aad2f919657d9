package com.garralin.adf.dms.datasource.dto.renderindex;

import lombok.Data;

/**
 * Stand-in for the platform's request to publish an image service of a mosaic dataset.
 */
@Data
public class IMEServiceCreateDTO {
    private String serviceName;
    private String datasetId;
    private String catalogStyleJson;
}
