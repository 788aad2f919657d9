package com.garralin.imagedb.apply.service;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.apply.dto.satellite.GeometryExportDTO;
import com.garralin.imagedb.apply.dto.satellite.GeometryProjectDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataFilterDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataResultDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementEditDTO;
import com.garralin.imagedb.apply.entity.ImgSatellite;

import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 卫星相关信息服务接口
 *
 */
public interface ImgSatelliteService {
    /**
     * 获取满足要求的卫星信息列表
     *
     * @param keyword              模糊查询关键词
     * @param resolutions          分辨率
     * @param countries            国别
     * @param types                类型
     * @param is_initial_load      是否初始化加载
     * @param is_default_calculate 是否参与默认计算
     * @return 卫星信息列表
     */
    List<ImgSatellite> list(String keyword, String resolutions, String countries, String types, Integer is_initial_load, Integer is_default_calculate);

    /**
     * 根据id获取卫星信息
     *
     * @param id id
     * @return 卫星信息
     */
    ImgSatellite getById(String id);

    /**
     * 根据多个id获取卫星信息
     *
     * @param ids ids
     * @return 卫星信息
     */
    List<ImgSatellite> listByIds(List<String> ids);

    /**
     * 新增或更新卫星信息
     *
     * @param satelliteInfo 卫星信息
     * @return id
     */
    String addOrUpdate(ImgSatellite satelliteInfo);

    /**
     * 删除卫星信息
     *
     * @param id id
     */
    void delete(String id);

    /**
     * 导入卫星信息
     *
     * @param file file
     * @return 导入卫星信息
     */
    String importSatellite(MultipartFile file);

    /**
     * 导出卫星信息
     *
     * @param id 卫星id
     */
    void exportSatellite(String id);

    /**
     * 增加订阅需求
     *
     * @param dtoList 订阅需求列表
     * @return 成功数量
     */
    Integer addRequirement(List<SatelliteRequirementDTO> dtoList);

    /**
     * 批量更新订阅需求
     *
     * @param dtoList dtoList
     * @return 更新数量
     */
    Integer updateRequirement(List<SatelliteRequirementEditDTO> dtoList);

    /**
     * 查询订阅需求
     *
     * @param start    开始日期
     * @param end      结束日期
     * @param pageNum  pageNum
     * @param pageSize pageSize
     * @return 订阅需求
     */
    DataQueryResult queryRequirement(Integer pageNum, Integer pageSize, Date start, Date end);

    /**
     * 批量删除订阅需求
     *
     * @param ids ids
     * @return 删除数量
     */
    long deleteByIds(List<String> ids);

    /**
     * 查询订阅需求id
     *
     * @param start 开始日期
     * @param end   结束日期
     * @return 订阅需求id列表
     */
    List<String> queryRequirementIds(Date start, Date end);

    /**
     * 导出订阅shp
     *
     * @param ids ids
     */
    void exportRequirementShp(List<String> ids);

    /**
     * 投影wkt
     *
     * @param dto 投影参数
     * @return 投影结果
     */
    String projectGeometry(GeometryProjectDTO dto);

    /**
     * 导出geometry为shp文件
     *
     * @param geometryExport VO
     * @return  导出结果
     */
    String exportShpFile(GeometryExportDTO geometryExport);

    /**
     * 查询影像数据
     *
     * @param satellites filterlist
     * @return  影像数组
     */
    List<SatelliteImageDataResultDTO> queryImageData(List<SatelliteImageDataFilterDTO> satellites);
}
