/*
 * Carries a field definition for the API. It adds storage type, length, default, nullability,
 * value domain and query-input settings to the inherited base fields. Lombok's @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.garralin.imagedb.config.dto;

import com.garralin.imagedb.dataset.dto.ImgFieldBaseDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description: 字段
 */
@Data
public class ImgFieldDTO extends ImgFieldBaseDTO{

    /**
     * Marked required in the API docs; the integer is a code that the notes tie to the FieldType
     * enumeration.
     */
    @ApiModelProperty(value = "字段类型", notes = "com.garralin.adf.gis.geodb.field.FieldType", required = true)
    private Integer fieldType;

    @ApiModelProperty("字段长度")
    private Integer length;

    @ApiModelProperty(value = "字段默认值", allowEmptyValue = true)
    private String defaultValue;

    @ApiModelProperty(value = "是否可以为空", example = "true")
    private Boolean nullable;

    @ApiModelProperty(value = "值域标识")
    private String domainId;

    @ApiModelProperty(value = "查询界面类型", notes = "com.garralin.imagedb.config.constant.FilterInputTypeEnum")
    private Integer queryUiType;

    @ApiModelProperty("UI参数，根据UI类型不同，此字段值也不同")
    private String queryUiParams;

}
