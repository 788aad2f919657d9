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
     * @param minX 西经
     * @param minY 南纬
     * @param maxX 东经
     * @param maxY 北纬
     * @return 返回有影像的行政区对应的影像数量，影像scene信息
     */
    DailyImageQueryResult query(Double minX, Double minY, Double maxX, Double maxY);

    /**
     * 按点位获取卫片一张图中的卫星影像数据
     * @param lng 经度
     * @param lat 维度
     * @param beginTime 起始时间
     * @param endTime 终止时间
     * @param buffer 搜索缓冲半径（单位：米）
     * @param srs 坐标系
     * @return 返回影像scene列表信息
     */
    List<DailyImageResult> queryPoint(Double lng, Double lat, String beginTime, String endTime, Double buffer, Double srs);

    /**
     * 根据影像元数据id获取卫片一张图中该影像的详细信息
     * @param dataId 影像元数据id
     * @param cols 需要返回的属性字段
     * @param dataType 数据类型：1、缩略图（图片附件表数据），2、影像数据（影像元数表数据），3、od附件
     * @return 返回查询的数据集数据结果
     */
    DataQueryResult detail(String dataId, List<String> cols, String dataType);
}
