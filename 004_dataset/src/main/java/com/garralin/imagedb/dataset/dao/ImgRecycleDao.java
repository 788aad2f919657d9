/*
 * Declares MyBatis mapper calls for recycle entries, each tied to a dataset id and an object id.
 * Entries can be removed or listed by dataset, by object within a dataset, or by data id list.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgRecycle;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgRecycleDao {
    int deleteByPrimaryKey(String id);

    /**
     * Both parameters are named, so the mapper matches a single object within a single dataset.
     */
    int deleteByDatasetObjectId(@Param("datasetId") String datasetId, @Param("objectId") String objectId);

    int deleteByDatasetId(String datasetId);

    int deleteByDataIdList(@Param("dataIdList") List<String> dataIdList);

    int insert(ImgRecycle record);

    List<String> queryAllDatasetId();

    ImgRecycle selectByPrimaryKey(String id);

    List<ImgRecycle> selectByDatasetObjectIdList(@Param("datasetId") String datasetId, @Param("objectIdList") List<String> objectIdList);

    List<ImgRecycle> selectByDatasetId(String datasetId);

    int updateByPrimaryKey(ImgRecycle record);
}
