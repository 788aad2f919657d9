/*
 * Declares insert, select, full update and delete by String id for ImgPush rows.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgPush;

public interface ImgPushDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgPush record);

    ImgPush selectByPrimaryKey(String id);

    int updateByPrimaryKey(ImgPush record);
}
