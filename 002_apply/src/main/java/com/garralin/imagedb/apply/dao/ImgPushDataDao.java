/*
 * MyBatis mapper for the data items of push tasks. It stores them singly or in batch and lists
 * them per task.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgPushData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgPushDataDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgPushData record);

    /**
     * The collection is bound as "list" for the mapper SQL.
     */
    int batchInsert( @Param("list") List<ImgPushData> pushDataList);

    int insertSelective(ImgPushData record);

    ImgPushData selectByPrimaryKey(String id);

    /**
     * Returns the data rows that belong to the given task id.
     */
    List<ImgPushData> selectList(String taskId);

    int updateByPrimaryKeySelective(ImgPushData record);

    int updateByPrimaryKey(ImgPushData record);

}
