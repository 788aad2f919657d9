package com.garralin.imagedb.input.dao;

import com.garralin.imagedb.input.entity.ImgAutoScanDatum;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgAutoScanDatumDao {

    /**
     * 根据主键删除数据
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 根据数据集id删除
     * @param datasetId
     * @return
     */
    int deleteByDatasetId(String datasetId);

    /**
     * 批量删除
     * @param dataIdList
     * @return
     */
    int deleteByDataIdList(@Param("dataIdList") List<String> dataIdList);

    /**
     * 添加记录
     * @param record
     * @return
     */
    int insert(ImgAutoScanDatum record);

    /**
     * 根据主键查询
     * @param id
     * @return
     */
    ImgAutoScanDatum selectByPrimaryKey(String id);

    /**
     * 根据主键更新，只更新非空字段
     * @param record
     * @return
     */
    int updateByPrimaryKeySelective(ImgAutoScanDatum record);

    /**
     * 根据主键更新
     * @param record
     * @return
     */
    int updateByPrimaryKey(ImgAutoScanDatum record);
}
