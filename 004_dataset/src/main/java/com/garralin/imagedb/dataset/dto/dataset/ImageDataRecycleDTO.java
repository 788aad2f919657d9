/*
 * Carries dataset, directory node and object identifiers as plain strings; Lombok @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.garralin.imagedb.dataset.dto.dataset;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageDataRecycleDTO {
    @ApiModelProperty("影像数据集标识")
    private String datasetId;

    @ApiModelProperty("应用目录节点标识")
    private String nodeId;

    @ApiModelProperty("要素标识列表")
    private String objectId;
}
