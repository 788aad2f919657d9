/*
 * State of one mosaic dataset extraction task, reported by its task id.
 */
package com.garralin.imagedb.apply.dto.export;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 镶嵌数据集提取任务
 */
@Data
public class ImageExportCustomTask {

    @ApiModelProperty(value = "任务标识")
    private String taskId;

    /**
     * Holds the numeric code of an ImageExportTaskStatusEnum value, not the enum itself.
     */
    @ApiModelProperty(value = "任务状态（ImageExportTaskStatusEnum）")
    private Integer status;

    @ApiModelProperty(value = "执行结果")
    private String result;

    @ApiModelProperty(value = "输出文件路径")
    private String targetPath;
}
