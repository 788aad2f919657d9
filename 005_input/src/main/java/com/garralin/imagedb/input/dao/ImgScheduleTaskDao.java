/*
 * Interface of data-access operations on scheduled task records keyed by a String id; tasks can
 * also be listed as enabled, looked up by a Long import-task id, or disabled by id.
 */
package com.garralin.imagedb.input.dao;

import com.garralin.imagedb.input.entity.ImgScheduleTask;

import java.util.List;

public interface ImgScheduleTaskDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgScheduleTask record);

    ImgScheduleTask selectByPrimaryKey(String id);

    List<ImgScheduleTask> selectAllEnableTask();

    /**
     * 根据入库任务id查询
     * @param impTaskId
     * @return
     */
    List<ImgScheduleTask> selectByImpTaskId(Long impTaskId);

    int updateByPrimaryKeySelective(ImgScheduleTask record);

    int updateByPrimaryKey(ImgScheduleTask record);

    /**
     * 禁用任务
     *
     * @param taskId
     * @return
     */
    int disableTask(String taskId);
}
