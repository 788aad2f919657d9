/*
 * Holds one image data requirement of an application as plain string fields. Lombok's @Data
 * generates the accessors, equals, hashCode and toString, and the Swagger annotations document
 * each field for the API.
 */
package com.garralin.imagedb.apply.dto.requirement;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageRequirementDataDTO {
    /**
     * Every field except apply_desc is flagged required. The annotation only marks this in the API
     * documentation and does not enforce it at runtime.
     */
    @ApiModelProperty(value="数据需求标识",required = true)
    private String apply_subId;

    @ApiModelProperty(value="数据类型",required = true)
    private String apply_dataType;

    @ApiModelProperty(value="卫星类型",required = true)
    private String apply_satelliteType;

    @ApiModelProperty(value="数据产品",required = true)
    private String apply_productDesc;

    @ApiModelProperty(value="更新频率",required = true)
    private String apply_frequency;

    @ApiModelProperty(value="数据范围/覆盖区域",required = true)
    private String apply_dataRange;

    @ApiModelProperty(value="分辨率",required = true)
    private String apply_resolution;

    @ApiModelProperty(value="提供方式",required = true)
    private String apply_providedType;

    @ApiModelProperty(value="应用行业",required = true)
    private String apply_business;

    @ApiModelProperty(value="应用方向",required = true)
    private String apply_direction;

    @ApiModelProperty(value="数据用途/主要用途描述",required = true)
    private String apply_purpose;

    /**
     * The resource description is the only optional field.
     */
    @ApiModelProperty(value="数据资源描述",required = false)
    private String apply_desc;
}
