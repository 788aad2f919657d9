/*
 * Response shape of one image data application as listed to the caller.
 */
package com.garralin.imagedb.apply.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 影像数据申请返回类
 */
@Data
@ApiModel("影像数据申请返回类")
public class ImageApplyVO {

    @ApiModelProperty(value = "Id")
    private String id;

    @ApiModelProperty(value = "申请名称")
    private String name;

    @ApiModelProperty(value = "申请描述")
    private String desc;

    /**
     * apply_time keeps its snake_case name, so Lombok's getter and the serialized property follow
     * it as is.
     */
    @ApiModelProperty(value = "申请时间")
    private Date apply_time;

    @ApiModelProperty(value = "影像类别")
    private Integer imageType;
}
