/*
 * Declares data access for ImgThematic records, with CRUD by key, deletion of all records of a
 * dataset, and lookup by task id.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgThematic;

import java.util.List;

public interface ImgThematicDao {
    int deleteByPrimaryKey(String id);

    int deleteByDatasetId(String datasetId);

    int insert(ImgThematic record);

    int insertSelective(ImgThematic record);

    ImgThematic selectByPrimaryKey(String id);

    List<ImgThematic> selectByTaskId(String taskId);

    int updateByPrimaryKeySelective(ImgThematic record);

    int updateByPrimaryKey(ImgThematic record);
}
