/*
 * One mapping row: the metadata field that is read, the image field it fills, and a default used
 * for that image field when nothing was read.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 元数据字段与影像字段的对应
 */
@Data
public class MetaFieldMappingDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "元数据字段")
    private String sourceField;

    @ApiModelProperty(value = "影像字段")
    private String targetField;

    @ApiModelProperty(value = "默认值")
    private String defaultValue;
}
