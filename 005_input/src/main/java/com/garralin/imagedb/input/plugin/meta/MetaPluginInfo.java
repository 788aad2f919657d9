package com.garralin.imagedb.input.plugin.meta;

import lombok.Data;

/**
 * 元数据插件信息
 */
@Data
public class MetaPluginInfo {
    /**
     * 插件名称
     */
    private String name;
    /**
     * 配置文件
     */
    private String configFile;
    /**
     * 插件类名
     */
    private String pluginClassName;
}
