/*
 * Tree node shared by the field tree and the image type model tree; children nests the same type,
 * so the whole tree is one value. isGroup marks grouping nodes, and isSysField and inUse flag
 * fields.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 树节点基础信息（字段、影像类型模型）
 */
@Data
public class ImgTreeBaseDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "父节点标识")
    private String pid;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty(value = "描述")
    private String desc;

    @ApiModelProperty(value = "顺序")
    private Integer order;

    /**
     * Boxed Booleans, so each flag may be null when unset rather than false.
     */
    @ApiModelProperty(value = "是否分组")
    private Boolean isGroup;

    @ApiModelProperty(value = "是否系统字段")
    private Boolean isSysField;

    @ApiModelProperty(value = "是否被使用")
    private Boolean inUse;

    /**
     * Empty or null children marks a leaf.
     */
    @ApiModelProperty(value = "子节点")
    private List<ImgTreeBaseDTO> children;
}
