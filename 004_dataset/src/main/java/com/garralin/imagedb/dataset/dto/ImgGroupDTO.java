/*
 * Group node; an empty id means the node is to be created.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 分组节点（id为空时新增）
 */
@Data
public class ImgGroupDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    /**
     * pid places the node under its parent in the tree.
     */
    @ApiModelProperty(value = "父节点标识")
    private String pid;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String desc;
}
