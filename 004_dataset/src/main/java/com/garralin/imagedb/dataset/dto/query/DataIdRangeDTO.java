/*
 * Pairs one image dataId with its spatial extent as a WKT string; ImageOptimizeService returns a
 * list of these.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 影像dataId及其范围
 */
@Data
public class DataIdRangeDTO {

    @ApiModelProperty(value = "dataId")
    private String dataId;

    @ApiModelProperty(value = "空间范围(WKT)")
    private String geometry;
}
