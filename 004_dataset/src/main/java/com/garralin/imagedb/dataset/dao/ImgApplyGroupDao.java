/*
 * Declares the database operations for ImgApplyGroup rows, keyed by a String id, with per-user
 * listing besides the usual insert, select, update and delete.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgApplyGroup;

import java.util.List;

public interface ImgApplyGroupDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgApplyGroup record);

    int insertSelective(ImgApplyGroup record);

    ImgApplyGroup selectByPrimaryKey(String id);

    List<ImgApplyGroup> selectAll();

    /**
     * Filters by the given user id, unlike selectAll, which takes no filter at all.
     */
    List<ImgApplyGroup> selectByUser(String userId);

    int updateByPrimaryKeySelective(ImgApplyGroup record);

    int updateByPrimaryKey(ImgApplyGroup record);
}
