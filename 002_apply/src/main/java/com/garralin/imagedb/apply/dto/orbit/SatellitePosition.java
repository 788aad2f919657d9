package com.garralin.imagedb.apply.dto.orbit;

import lombok.Data;

import java.util.Date;

/**
 * One orbit sample: time, ground position (degrees), altitude (km) and speed (km/s).
 */
@Data
public class SatellitePosition {
    // 时间
    private Date timestamp;
    // 经度
    private Double longitude;
    // 纬度
    private Double latitude;
    // 高度(千米)
    private Double altitude;
    // 速度(千米/秒)
    private Double velocity;
}
