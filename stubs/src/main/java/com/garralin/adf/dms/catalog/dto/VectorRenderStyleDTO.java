package com.garralin.adf.dms.catalog.dto;

import lombok.Data;

/**
 * Stand-in for the platform's vector render style of a dataset.
 */
@Data
public class VectorRenderStyleDTO {
    private String datasetId;
    private String styleId;
    private String styleName;
    private String styleJson;
}
