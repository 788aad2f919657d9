/*
 * Declares the database operations for ImgOrderImg rows, reached either by their own String id or
 * by a data id.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgOrderImg;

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
     * Unlike updateByPrimaryKey, this matches rows by a data id taken from the record.
     */
    int updateByDataId(ImgOrderImg record);
}
