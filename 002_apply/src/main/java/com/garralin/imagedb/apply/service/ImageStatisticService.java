package com.garralin.imagedb.apply.service;

import com.garralin.imagedb.apply.dto.statistic.DistributeStatisticFilterDTO;
import com.garralin.imagedb.apply.dto.statistic.ImageStatisticResultDTO;
import com.garralin.imagedb.apply.dto.statistic.RepertoryStatisticFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;

import java.util.Date;
import java.util.List;

/**
 * 影像统计服务类
 */
public interface ImageStatisticService {

    /**
     * 图片仓库统计
     * @param filter filter
     * @return result
     */
    ImageStatisticResultDTO repertoryStatistic(RepertoryStatisticFilterDTO filter);

    /**
     * 影像分布统计
     * @param filter filter
     * @return result
     */
    ImageStatisticResultDTO distributeStatistic(DistributeStatisticFilterDTO filter);

    /**
     * 统计结果导出
     * @param result result
     */
    void exportStatisticResult(ImageStatisticResultDTO result);

    /**
     * 根据卫星id 获取所有对该卫星id 的数据集进行分页数据查看时可以选择的年份
     * 数据年份范围:  参考影像集创建时间信息
     * @param imageType 影像类型 11-原始影像 21-成果影像
     * @return 年份信息(int 型)  降序排序
     */
    List<Integer> getCoverageAnalyseYears(Integer imageType);

    /**
     * 覆盖度分析结果值
     *
     * @param year 年份
     * @param timeType 时间类型 1-一季度 2-二季度 3-三季度 4-四季度 5-上半年 6-下半年 7-全年
     * @param imageType 影像类型
     * @return 对应经历分析数据  格式 年-月份和该分析值
     */
    CoverageAnalyseResultDTO getCoverageAnalyseResult( Integer year,Integer timeType, Integer imageType);

    /**
     * 根据当前影像数据的入库时间，计算该影像数据所在数据分区对应周的卫片数据记录数量信息
     * @param time 入库日期
     * @param name 传感器分类字典DIC_SensorClassification的子项编码
     * @param statType 统计类型 1-数量，2-数据大小
     * @return 该影像数据所在数据分区对应周的卫片数据数量信息
     */
    String statOriginalImageDataByImportTime(Date time, String name, Integer statType);

    /**
     * 判断当前年/月份的该卫星下是否有数据
     * 影像数据按入库时间日期统计，入库时间（年月日）
     * @param year 年份
     * @param month 月份
     * @param imageType 影像类型
     * @param timeType 时间类型 0-接收时间（入库时间） 1-采集时间（生产时间）
     * @return 返回 查询到的每一日的值
     */
    List<String> statImageDayInMonth(Integer year, Integer month, Integer imageType, Integer timeType);

    /**
     * 根据当前影像数据的入库时间，计算该影像数据所在数据分区对应周的对应卫星id 的卫片数据记录信息
     *
     * @param time            日期
     * @param timeType        时间类型 0-接收时间（入库时间） 1-采集时间（生产时间）
     * @param imageType       影像类型
     * @param pageIndex       分页索引
     * @param rows            每页数量
     * @return 该影像数据所在数据分区对应周的卫片数据数量信息
     */
    ImageQueryResult queryOriginalImageByImportTime(Date time, Integer timeType, Integer imageType, Integer pageIndex, Integer rows);

    /**
     * 获取新增影像数在某一年某个卫星下的某个月的新增影像的影像名
     * @param statType 统计类型 1-库存统计，2-分发统计
     * @param imageType 影像类型
     * @return 影像名列表
     */
    List<String> getSatelliteNameList(Integer statType, Integer imageType);
}
