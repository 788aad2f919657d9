/*
 * Request body for creating an image data requirement; every field is a plain string, and Lombok
 * builds accessors such as getApply_datatype from the snake_case names.
 */
package com.garralin.imagedb.dataset.dto.requirement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("影像数据需求创建")
public class ImageRequirementCreateDTO {
    @ApiModelProperty(value = "数据类型", required = true)
    private String apply_datatype;
    @ApiModelProperty(value = "数据范围", required = true)
    private String apply_datarange;
    @ApiModelProperty(value = "分辨率", required = true)
    private String apply_resolution;
    @ApiModelProperty(value = "数据时相", required = true)
    private String apply_timephase;
    /**
     * Purpose and description are the only fields marked optional; Swagger's required flag only
     * documents the API and nothing in this class checks it.
     */
    @ApiModelProperty(value = "数据用途", required = false)
    private String apply_purpose;
    @ApiModelProperty(value = "数据描述", required = false)
    private String apply_desc;
    @ApiModelProperty(value = "申请人id", required = true)
    private String apply_userid;
    @ApiModelProperty(value = "申请人名称", required = true)
    private String apply_username;
    @ApiModelProperty(value = "申请人单位", required = true)
    private String apply_userunit;
}
