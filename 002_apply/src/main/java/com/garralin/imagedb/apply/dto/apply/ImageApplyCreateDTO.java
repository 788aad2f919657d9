/*
 * Request body for creating an image data application; the required flags only document the API,
 * as no validation annotation is present.
 */
package com.garralin.imagedb.apply.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 影像数据申请创建参数
 */
@Data
@ApiModel("影像数据申请创建参数")
public class ImageApplyCreateDTO {

    @ApiModelProperty(value = "申请名称", required = true)
    private String name;

    @ApiModelProperty(value = "申请描述")
    private String desc;

    @ApiModelProperty(value = "影像类别")
    private Integer imageType;

    /**
     * Several ids go in one string, e.g. "a,b,c".
     */
    @ApiModelProperty(value = "影像数据id，以逗号分隔", required = true)
    private String data;

    @ApiModelProperty(value = "是否补全立体像对(GF7/ZY)")
    private Boolean needMatch;
}
