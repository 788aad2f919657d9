/*
 * Describes one predicted satellite pass over an area: its entry and exit times, its path and
 * coverage geometries held as strings, its elevation range and its roll angle.
 */
package com.garralin.imagedb.apply.dto.orbit;

import lombok.Data;

import java.util.Date;

@Data
public class SatellitePassPrediction {
    // 卫星编号
    private String satelliteId;
    // 卫星名称
    private String satelliteName;
    // 进入时间
    private Date startTime;
    // 退出时间
    private Date endTime;
    // 范围说明
    private String coverage;
    // 路径几何
    private String pathGeometry;
    // 最大高度角
    private Double maxElevation;
    // 最小高度角
    private Double minElevation;
    // 覆盖范围数据
    private String coverageGeometry;
    // 滚动角
    private Double rollAngle;
}
