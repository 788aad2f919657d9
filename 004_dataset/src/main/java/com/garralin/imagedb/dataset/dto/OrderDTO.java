/*
 * Field name paired with its display position.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 字段顺序
 */
@Data
public class OrderDTO {

    @ApiModelProperty(value = "字段名称")
    private String name;

    /**
     * Primitive int, so a missing order reads as 0.
     */
    @ApiModelProperty(value = "顺序")
    private int order;
}
