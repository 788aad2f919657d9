package com.garralin.imagedb.dataset.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 影像类型模型（分组或模型）
 */
@Data
public class ImgDatumType implements Serializable {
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
     * 是否分组
     */
    private Integer isGroup;
    /**
     * 显示顺序
     */
    private Integer order;
    /**
     * 影像类型，11-原始影像，21-成果影像，31-影像样本，41-瓦片样本
     */
    private Integer imageType;
    /**
     * 要素类型
     */
    private Integer featureType;
    /**
     * 文件结构模型标识，以逗号结尾，如"3,5,"
     */
    private String fileModelIds;
}
