/*
 * Declares the database operations for ImgScheduleTask rows: access by String id, a listing of
 * enabled tasks, lookup by a numeric import task id, and a disable call.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgScheduleTask;

import java.util.List;

public interface ImgScheduleTaskDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgScheduleTask record);

    ImgScheduleTask selectByPrimaryKey(String id);

    List<ImgScheduleTask> selectAllEnableTask();

    /**
     * This key is a Long, unlike the String ids the other methods use.
     */
    List<ImgScheduleTask> selectByImpTaskId(Long impTaskId);

    int updateByPrimaryKeySelective(ImgScheduleTask record);

    int updateByPrimaryKey(ImgScheduleTask record);

    int disableTask(String taskId);
}
