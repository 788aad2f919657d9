package com.garralin.imagedb.apply.service;

import com.garralin.imagedb.apply.dto.orbit.SatellitePassPrediction;
import com.garralin.imagedb.apply.dto.orbit.SatellitePosition;

import java.util.Date;
import java.util.List;

/**
 * 卫星轨道预测服务接口
 */
public interface SatelliteOrbitPredictionService {

    /**
     * 计算卫星轨道位置（返回北京时间）
     * 
     * @param tleLine1       TLE第一行
     * @param tleLine2       TLE第二行
     * @param beijingStartTime 起始时间（北京时间）
     * @param beijingEndTime 结束时间（北京时间）
     * @return 卫星位置列表
     */
    List<SatellitePosition> calculateSatelliteOrbit(String tleLine1, String tleLine2, Date beijingStartTime,
            Date beijingEndTime);

    /**
     * 计算卫星轨道位置（支持UTC）
     * 
     * @param tleLine1       TLE第一行
     * @param tleLine2       TLE第二行
     * @param utcStartTime   起始时间（UTC）
     * @param utcEndTime     结束时间（UTC）
     * @param isReturnBeijingTime 是否返回北京时间
     * @return 卫星位置列表
     */
    List<SatellitePosition> calculateSatelliteOrbitUtc(String tleLine1, String tleLine2, Date utcStartTime,
            Date utcEndTime, boolean isReturnBeijingTime);

    /**
     * 高效率地面站卫星可见时段预测
     * 
     * @param satelliteId    卫星ID
     * @param regionId       行政区单元ID
     * @param beijingStartTime 起始时间（北京时间）
     * @param beijingEndTime 结束时间（北京时间）
     * @return 卫星过境预测列表
     */
    List<SatellitePassPrediction> predictSatellitePassesEfficient(String satelliteId, Long regionId, Date beijingStartTime,
            Date beijingEndTime);

    /**
     * 高效率地面站卫星可见时段预测（指定最小仰角）
     * 
     * @param satelliteId    卫星ID
     * @param regionId       行政区单元ID
     * @param beijingStartTime 起始时间（北京时间）
     * @param beijingEndTime 结束时间（北京时间）
     * @param rollAngle      侧摆角（度）
     * @return 卫星过境预测列表
     */
    List<SatellitePassPrediction> predictSatellitePassesEfficient(String satelliteId, Long regionId, Date beijingStartTime,
            Date beijingEndTime, double rollAngle);

    /**
     * 高效率多卫星地面站可见时段预测
     * 
     * @param satelliteIds   卫星ID列表
     * @param regionId       行政区单元ID
     * @param beijingStartTime 起始时间（北京时间）
     * @param beijingEndTime 结束时间（北京时间）
     * @return 所有卫星的过境预测列表
     */
    List<SatellitePassPrediction> predictMultipleSatellitePassesEfficient(List<String> satelliteIds, Long regionId,
            Date beijingStartTime, Date beijingEndTime);

    /**
     * 高效率多卫星地面站可见时段预测（指定最小仰角）
     * 
     * @param satelliteIds   卫星ID列表
     * @param regionId       行政区单元ID
     * @param beijingStartTime 起始时间（北京时间）
     * @param beijingEndTime 结束时间（北京时间）
     * @param rollAngle      侧摆角（度）
     * @return 所有卫星的过境预测列表
     */
    List<SatellitePassPrediction> predictMultipleSatellitePassesEfficient(List<String> satelliteIds, Long regionId,
            Date beijingStartTime, Date beijingEndTime, double rollAngle);

    /**
     * 获取卫星轨道在指定地理范围内的点（返回北京时间）
     * 
     * @param tleLine1       TLE第一行
     * @param tleLine2       TLE第二行
     * @param startTime      起始时间
     * @param endTime        结束时间
     * @param minLon         最小经度
     * @param maxLon         最大经度
     * @param minLat         最小纬度
     * @param maxLat         最大纬度
     * @return 指定范围内的卫星位置列表
     */
    List<SatellitePosition> calculateSatelliteOrbitInRange(String tleLine1, String tleLine2, Date startTime,
            Date endTime, double minLon, double maxLon, double minLat, double maxLat);

    /**
     * 北京时间转换为UTC时间
     * 
     * @param beijingTime 北京时间
     * @return UTC时间
     */
    Date beijingToUtc(Date beijingTime);

    /**
     * UTC时间转换为北京时间
     * 
     * @param utcTime UTC时间
     * @return 北京时间
     */
    Date utcToBeijing(Date utcTime);
}
