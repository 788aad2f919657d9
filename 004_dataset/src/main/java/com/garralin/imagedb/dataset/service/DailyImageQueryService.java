package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.dataset.dto.query.daily.DailyImageQueryResult;

import java.util.List;

/**
 * 日新图查询
 */
public interface DailyImageQueryService {

    /**
     * 查询日新图
     *
     * @param xMin 经纬度坐标系的x范围
     * @param xMax
     * @param yMin 经纬度坐标系的y范围
     * @param yMax
     * @return 查询结果
     */
    DailyImageQueryResult query(Double xMin, Double xMax, Double yMin, Double yMax);

    /**
     * 查询日新图详情
     *
     * @param geometry 查询范围
     * @param datasetIdArray 需要查询的数据集ID
     * @param time 日新图时相
     * @return 查询结果
     */
    DataQueryResult detail(String geometry, List<String> datasetIdArray, String time);
}
