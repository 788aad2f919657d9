/*
 * One satellite pass over an area: satellite id and name, enter and exit times, region name,
 * coverage, planning status and WKT extent.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class SatelliteRequirementDTO {
    @ApiModelProperty("satelliteId")
    private String satelliteId;

    @ApiModelProperty("卫星名称")
    private String satelliteName;

    @ApiModelProperty("入境时间 格式(yyyy-MM-dd HH:mm:ss)")
    private Date enterTime;

    @ApiModelProperty("出境时间 格式(yyyy-MM-dd HH:mm:ss)")
    private Date exitTime;

    @ApiModelProperty("行政区划名称")
    private String xzqhmc;

    @ApiModelProperty("覆盖率")
    private String coverage;

    /**
     * Free text meant to hold one of four status labels; the String type does not restrict it to
     * them.
     */
    @ApiModelProperty("任务规划状态：可行性分析中 规划采集中 已采集 无法响应")
    private String planningStatus;

    @ApiModelProperty("空间范围wkt")
    private String geometry;
}
