/*
 * Declares storage operations for ImgApplyGroup records: insert, fetch, update and delete by
 * string id, and list either all groups or those of one user.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgApplyGroup;

import java.util.List;

public interface ImgApplyGroupDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgApplyGroup record);

    int insertSelective(ImgApplyGroup record);

    ImgApplyGroup selectByPrimaryKey(String id);

    List<ImgApplyGroup> selectAll();

    List<ImgApplyGroup> selectByUser(String userId);

    int updateByPrimaryKeySelective(ImgApplyGroup record);

    int updateByPrimaryKey(ImgApplyGroup record);
}
