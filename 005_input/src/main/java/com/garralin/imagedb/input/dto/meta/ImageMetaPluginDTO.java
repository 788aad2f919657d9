/*
 * Carries one metadata plugin's configuration through the API: its identity, name and description,
 * the plugin name, assembly and class to load, and its list of metadata-to-image field mappings.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 元数据插件配置
 */
@Data
public class ImageMetaPluginDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String desc;

    @ApiModelProperty(value = "插件名称")
    private String pluginName;

    @ApiModelProperty(value = "插件程序集")
    private String pluginAssembly;

    @ApiModelProperty(value = "插件类名")
    private String pluginClassname;

    @ApiModelProperty(value = "字段对应")
    private List<MetaFieldMappingDTO> fieldMapping;
}
