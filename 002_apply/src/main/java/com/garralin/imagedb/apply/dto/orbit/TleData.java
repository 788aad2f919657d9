package com.garralin.imagedb.apply.dto.orbit;

import lombok.Data;

import java.util.List;

/**
 * Body of the multi-satellite pass prediction: satellite ids, region id and the time window as
 * text (parsed by ImageDateUtil in the controller).
 */
@Data
public class TleData {
    // 卫星标识列表
    private List<String> satelliteIds;
    // 行政区划标识
    private Long regionId;
    // 开始时间
    private String startTime;
    // 结束时间
    private String endTime;
}
