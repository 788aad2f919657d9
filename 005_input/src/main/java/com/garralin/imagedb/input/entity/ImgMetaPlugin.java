package com.garralin.imagedb.input.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 元数据插件配置
 */
@Data
public class ImgMetaPlugin implements Serializable {
    /**
     * id标识
     */
    private String id;
    /**
     * 父节点标识，根节点为-1
     */
    private String pid;
    /**
     * 名称
     */
    private String name;
    /**
     * 描述
     */
    private String desc;
    /**
     * 类型，1-元数据插件
     */
    private Integer type;
    /**
     * 插件程序集
     */
    private String assembly;
    /**
     * 插件类名
     */
    private String classname;
    /**
     * 字段对应（MetaFieldMappingDTO的JSON数组）
     */
    private String detail;
}
