/*
 * Carries the parameters for a custom image export request, and Lombok @Data generates its
 * getters, setters, equals and toString.
 */
package com.garralin.imagedb.apply.dto.export;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageExportCustomTaskParams {

    @ApiModelProperty(value = "目录节点唯一标识")
    private String nodeId;
    @ApiModelProperty(value = "空间范围的wkt(空间参考为4326)")
    private String geometry;
    @ApiModelProperty(value = "目标文件夹路径")
    private String targetPath;
    /**
     * There is no initializer, so this stays null when the caller leaves it out; the annotation
     * gives 0 as TIFF.
     */
    @ApiModelProperty(value = "提取格式（0-TIFF,1-IMAGE）可选，默认0")
    private Integer format;
    @ApiModelProperty(value = "目标空间参考SRID")
    private Integer targetSrid;
    @ApiModelProperty(value = "采样间隔，单位：米")
    private Double sampleInterval;
}
