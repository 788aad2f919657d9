/*
 * Holds the criteria for filtering image samples by band depth, band count, tile size, source,
 * sensor, time and resolution; every field is a boxed type or object reference, so any may be
 * null.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageSampleFilterDTO {
    @ApiModelProperty("位深")
    private Integer bandBits;
    @ApiModelProperty("波段数")
    private Integer bandNum;
    @ApiModelProperty("瓦片大小")
    private String tileSize;
    @ApiModelProperty("影像类型")
    private String imageSource;
    @ApiModelProperty("影像来源")
    private String satelliteName;
    @ApiModelProperty("传感器")
    private String sensorType;
    @ApiModelProperty("影像时间")
    private TimeFilterDTO imageTime;
    @ApiModelProperty("分辨率")
    private Double pixelSize;
}
