/*
 * Declares storage for the images attached to orders: insert, fetch, update and delete by id, plus
 * a lookup and an update by data id.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgOrderImg;

import java.util.List;

public interface ImgOrderImgDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgOrderImg record);

    int insertSelective(ImgOrderImg record);

    ImgOrderImg selectByPrimaryKey(String id);

    List<ImgOrderImg> selectByDataId(String dataId);

    int updateByPrimaryKeySelective(ImgOrderImg record);

    int updateByPrimaryKey(ImgOrderImg record);

    /**
     * Updates by the record's data id rather than its primary key, so every row sharing that data
     * id may change.
     */
    int updateByDataId(ImgOrderImg record);
}
