/*
 * Declares the database operations for ImgAutoScanDatum rows: single-row access by String id, plus
 * bulk deletes by dataset id or by a list of data ids.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgAutoScanDatum;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgAutoScanDatumDao {

    int deleteByPrimaryKey(String id);

    int deleteByDatasetId(String dataset_id);

    int deleteByDataIdList(@Param("dataIdList") List<String> dataIdList);

    int insert(ImgAutoScanDatum record);

    ImgAutoScanDatum selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImgAutoScanDatum record);

    int updateByPrimaryKey(ImgAutoScanDatum record);
}
