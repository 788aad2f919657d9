package com.garralin.imagedb.dataset.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 影像数据集类型字段dao类
 */
@Data
public class ImgDatumTypeField implements Serializable {
    /**
     * id标识
     */
    private String id;
    /**
     * 类型模型ID
     */
    private String datumTypeId;
    /**
     * 字段名
     */
    private String name;
    /**
     * 字段别名
     */
    private String aliasName;
    /**
     * 字段类型
     */
    private Integer fieldType;
    /**
     * 字段长度
     */
    private Integer length;
    /**
     * 默认值
     */
    private String defaultValue;
    /**
     * 是否可为空
     */
    private Integer nullable;
    /**
     * 是否是系统字段
     */
    private Integer isSysField;
    /**
     * 空间矢量字段id
     */
    private String fieldId;
    /**
     * 是否为唯一性字段
     */
    private Integer identify;
    /**
     * 基准名称
     */
    private Integer datumName;
    /**
     * 前台显示字段
     */
    private Integer display;
    /**
     * 是否可查询
     */
    private Integer canQuery;
    /**
     * 显示顺序
     */
    private Integer order;

    /**
     * 是否可编辑
     */
    private Integer canEdit;
}
