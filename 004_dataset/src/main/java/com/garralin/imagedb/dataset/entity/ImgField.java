package com.garralin.imagedb.dataset.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 影像字段（分组或字段）
 */
@Data
public class ImgField implements Serializable {
    /**
     * id标识
     */
    private String id;
    /**
     * 父节点标识，根节点为-1
     */
    private String pid;
    /**
     * 字段名
     */
    private String name;
    /**
     * 字段别名
     */
    private String aliasName;
    /**
     * 描述
     */
    private String desc;
    /**
     * 是否分组
     */
    private Integer isGroup;
    /**
     * 是否是系统字段
     */
    private Integer isSysField;
    /**
     * 类型0-系统字段，1-固有字段，2-扩展字段
     */
    private Integer type;
    /**
     * 显示顺序
     */
    private Integer order;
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
     * 值域标识
     */
    private String domainId;
    /**
     * 查询界面类型
     */
    private Integer queryUiType;
    /**
     * UI参数
     */
    private String queryUiParams;
    /**
     * 被影像类型模型使用的次数（查询时统计）
     */
    private Integer useCount;
}
