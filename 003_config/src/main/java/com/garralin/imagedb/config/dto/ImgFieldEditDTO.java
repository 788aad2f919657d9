/*
 * Carries the editable part of a field, located by id: the alias and the query-input settings.
 * Lombok generates its accessors and equality methods.
 */
package com.garralin.imagedb.config.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description: 字段
 */
@Data
public class ImgFieldEditDTO {

    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("别名")
    private String aliasName;

    /**
     * Uses the same code set as queryUiType in ImgFieldDTO.
     */
    @ApiModelProperty(value = "查询界面类型", notes = "com.garralin.imagedb.config.constant.FilterInputTypeEnum")
    private Integer queryUiType;

    @ApiModelProperty("UI参数，根据UI类型不同，此字段值也不同")
    private String queryUiParams;
}
