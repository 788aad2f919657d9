/*
 * Request body for creating a metadata plugin. It holds only the name and description.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 添加元数据插件
 */
@Data
public class MetaPluginAddDTO {

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String desc;
}
