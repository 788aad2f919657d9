package com.garralin.imagedb.apply.service;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.apply.dto.daily.DailyImageQueryResult;
import com.garralin.imagedb.apply.dto.daily.DailyImageResult;

import java.util.List;

/**
 * 日常调看服务类：支持按区域或点位获取卫片一张图中的卫星影像数据、详情查看
 */
public interface DailyImageQueryService {

    /**
     * 按区域获取卫片一张图中的卫星影像数据
     * @param xMin 最小经度
     * @param xMax 最大经度
     * @param yMin 最小纬度
     * @param yMax 最大纬度
     * @return 返回有影像的行政区对应的影像数量，影像scene信息
     */
    DailyImageQueryResult query(Double xMin, Double xMax, Double yMin, Double yMax);

    /**
     * 按点位获取卫片一张图中的卫星影像数据
     * @param x 经度
     * @param y 维度
     * @param startTime 起始时间
     * @param endTime 终止时间
     * @param minResolution 最小分辨率
     * @param maxResolution 最大分辨率
     * @return 返回影像scene列表信息
     */
    List<DailyImageResult> queryPoint(Double x, Double y, String startTime, String endTime, Double minResolution, Double maxResolution);

    /**
     * 根据影像元数据id获取卫片一张图中该影像的详细信息
     * @param geometry 查询范围
     * @param datasetIdArray 需要查询的数据集ID
     * @param time 日新图时相
     * @return 返回查询的数据集数据结果
     */
    DataQueryResult detail(String geometry, List<String> datasetIdArray, String time);
}
