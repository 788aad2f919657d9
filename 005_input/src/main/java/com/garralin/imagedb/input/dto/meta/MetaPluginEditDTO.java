/*
 * Request body for editing a metadata plugin. The id selects the plugin, and name and description
 * carry the new values.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 修改元数据插件
 */
@Data
public class MetaPluginEditDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String desc;
}
