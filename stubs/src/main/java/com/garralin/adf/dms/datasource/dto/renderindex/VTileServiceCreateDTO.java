package com.garralin.adf.dms.datasource.dto.renderindex;

import lombok.Data;

/**
 * Stand-in for the platform's request to publish a vector-tile service of a dataset.
 */
@Data
public class VTileServiceCreateDTO {
    private String serviceName;
    private String datasetId;
    private String styleJson;
}
