/*
 * Filter for one satellite's image data within an optional time window.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class SatelliteImageDataFilterDTO {
    @ApiModelProperty("卫星标识")
    private String satelliteId;

    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;
}
