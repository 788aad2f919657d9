/*
 * Declares insert plus lookup, update and delete by String primary key for ImgPush records.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgPush;

public interface ImgPushDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgPush record);

    ImgPush selectByPrimaryKey(String id);

    int updateByPrimaryKey(ImgPush record);
}
