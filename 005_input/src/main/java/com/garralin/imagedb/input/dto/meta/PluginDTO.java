/*
 * Holds a plugin's name, assembly and class name, with Lombok accessors and Swagger property
 * labels.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class PluginDTO {

    @ApiModelProperty("插件名称")
    private String pluginName;

    @ApiModelProperty("插件程序集")
    private String pluginAssembly;

    @ApiModelProperty("插件类")
    private String pluginClassname;
    
}
