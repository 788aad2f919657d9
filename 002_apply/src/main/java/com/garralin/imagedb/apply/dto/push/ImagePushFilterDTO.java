/*
 * Request body of an image push: which data ids, their image type code, and the target system.
 */
package com.garralin.imagedb.apply.dto.push;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 影像数据推送参数
 */
@Data
public class ImagePushFilterDTO {

    @ApiModelProperty(value = "数据ID数组", required = true)
    private List<String> dataIdArray;

    /**
     * Image type is an Integer code; the push test shows JY refusing type 11.
     */
    @ApiModelProperty(value = "影像类别（11原始影像、21已处理影像、31影像样本、41切片影像样本）", required = true)
    private Integer imageType;

    @ApiModelProperty(value = "系统标识（SC、JY）", required = true)
    private String systemID;

    /**
     * Optional task tag; it is passed through with the push.
     */
    @ApiModelProperty(value = "任务标识")
    private String taskId;

    @ApiModelProperty(value = "类型")
    private String type;

    @ApiModelProperty(value = "模块")
    private String module;
}
