/*
 * Declares MyBatis mapper calls for ImgField records, which are grouped by pid and ordered within
 * a parent. Beyond CRUD by key, it selects system fields or all fields and reports the highest
 * order under a parent.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgField;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgFieldDao {
    int deleteByPrimaryKey(String id);

    int deleteByIdList(@Param("list") List<String> list);

    /**
     * Deletes every row, whereas deleteByIdList removes only the listed ids.
     */
    int deleteAll();

    int insert(ImgField record);

    int insertSelective(ImgField record);

    ImgField selectByPrimaryKey(String id);

    ImgField selectByFieldName(String fieldName);

    List<ImgField> selectAll();

    List<ImgField> selectByPid(String pid);

    List<ImgField> selectSystemFields();

    List<ImgField> selectAllFields();

    Integer queryMaxOrder(String pid);

    int updateByPrimaryKeySelective(ImgField record);

    int updateByPrimaryKey(ImgField record);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);
}
