/*
 * Declares MyBatis mapper operations on thumbnail records, keyed by string id or by data id plus
 * order.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgThumb;

import org.apache.ibatis.annotations.Param;

public interface ImgThumbDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgThumb record);

    ImgThumb selectByPrimaryKey(String id);

    ImgThumb selectByDataId(@Param("dataId")Long dataId,@Param("order")Integer order);

    int updateByPrimaryKey(ImgThumb record);

}
