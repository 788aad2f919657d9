/*
 * MyBatis mapper for image push tasks. It stores, updates and deletes tasks by id and lists them
 * by image type and time window.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgPushTask;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgPushTaskDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgPushTask record);

    int insertSelective(ImgPushTask record);

    ImgPushTask selectByPrimaryKey(String id);

    /**
     * Filters by image type and a start and end time. The names "imageType", "startTime" and
     * "endTime" are the ones the mapper SQL uses.
     */
    List<ImgPushTask> selectList(@Param("imageType") Integer imageType,
                                 @Param("startTime") Date startTime,
                                 @Param("endTime") Date endTime);

    int updateByPrimaryKeySelective(ImgPushTask record);

    int updateByPrimaryKey(ImgPushTask record);
}
