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
     * @param f_satellite_id f_satellite_id
     * @return 年份信息(int 型)  降序排序
     */
    List<Integer> getCoverageAnalyseYears(Integer f_satellite_id);

    /**
     * 覆盖度分析结果值
     *
     * @param satellite_id 卫星名id
     * @param year 年份
     * @param month 月份
     * @return 对应经历分析数据  格式 年-月份和该分析值
     */
    CoverageAnalyseResultDTO getCoverageAnalyseResult( Integer satellite_id,Integer year, Integer month);

    /**
     * 根据当前影像数据的入库时间，计算该影像数据所在数据分区对应周的卫片数据记录数量信息
     * @param fCreateTime 入库时间
     * @param f_satellite_ids 卫星影像集id
     * @param satellite_years 卫星名影像地接时间年份
     * @return 该影像数据所在数据分区对应周的卫片数据数量信息
     */
    String statOriginalImageDataByImportTime(Date fCreateTime, String f_satellite_ids, Integer satellite_years);

    /**
     * 判断当前年/月份的该卫星下是否有数据
     * 影像数据按入库时间日期统计，入库时间（年月日）
     * @param f_satellite_ids 卫星影像集id
     * @param satellite_year 卫星名影像地接时间年份
     * @param satellite_month 卫星名影像地接时间月份
     * @return 返回 查询到的每一日的值
     */
    List<String> statImageDayInMonth(Integer satellite_year, Integer satellite_month, Integer f_satellite_ids, Integer offset);

    /**
     * 根据当前影像数据的入库时间，计算该影像数据所在数据分区对应周的对应卫星id 的卫片数据记录信息
     *
     * @param fCreateTime     入库时间
     * @param f_satellite_ids 卫星影像集id
     * @param pageNum         pageNum
     * @param pageSize        pageSize
     * @param satellite_years 卫星名影像地接时间年份
     * @return 该影像数据所在数据分区对应周的卫片数据数量信息
     */
    ImageQueryResult queryOriginalImageByImportTime(Date fCreateTime, Integer pageNum, Integer pageSize, Integer f_satellite_ids, Integer satellite_years);

    /**
     * 获取新增影像数在某一年某个卫星下的某个月的新增影像的影像名
     * @param satellite_month 月份；0-查询全年的数据，否则查询某个月的数据
     * @param satellite_year 年份
     * @return 影像名列表
     */
    List<String> getSatelliteNameList(Integer satellite_month, Integer satellite_year);
}
