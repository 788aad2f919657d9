/*
 * Holds the two plugin ids of a copy request. sourceId names the plugin whose settings are read,
 * and targetId names the plugin they are applied to.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 复制元数据插件：把源插件的配置复制到目标插件
 */
@Data
public class MetaPluginCopyDTO {

    @ApiModelProperty(value = "源插件标识")
    private String sourceId;

    @ApiModelProperty(value = "目标插件标识")
    private String targetId;
}
