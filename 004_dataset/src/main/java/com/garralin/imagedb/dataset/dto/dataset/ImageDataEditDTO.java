/*
 * Edit request for one image data record's attributes.
 */
package com.garralin.imagedb.dataset.dto.dataset;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import lombok.Data;

/**
 * 影像数据属性编辑
 */
@Data
public class ImageDataEditDTO {

    @ApiModelProperty(value = "影像数据集标识")
    private String datasetId;

    @ApiModelProperty(value = "应用目录节点标识")
    private String nodeId;

    @ApiModelProperty(value = "影像数据标识", required = true)
    private String objectId;

    /**
     * Maps field names to new values; values stay Object, so their types follow the JSON sent.
     */
    @ApiModelProperty(value = "字段名和字段值", required = true)
    private Map<String, Object> data;
}
