/*
 * A field chosen for an image type model, with its alias there.
 */
package com.garralin.imagedb.dataset.dto.edit;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 影像类型模型中选用的字段
 */
@Data
public class ImgFieldSimpleDTO {

    /**
     * References the field's id in field management.
     */
    @ApiModelProperty(value = "字段管理中的字段标识")
    private String fieldId;

    @ApiModelProperty(value = "字段别名")
    private String aliasName;
}
