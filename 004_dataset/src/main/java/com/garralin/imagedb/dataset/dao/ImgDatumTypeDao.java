/*
 * Declares MyBatis mapper calls for ImgDatumType records, which point to a parent through pid and
 * carry an order among siblings. It covers CRUD by key, batch delete, and lookups by parent, file
 * model id or type name.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgDatumType;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgDatumTypeDao {
    int deleteByPrimaryKey(String id);

    int batchDelete(@Param("list") List<String> list);

    int insert(ImgDatumType record);

    int insertSelective(ImgDatumType record);

    ImgDatumType selectByPrimaryKey(String id);

    List<ImgDatumType> selectAll();

    List<ImgDatumType> selectAllModel();

    List<ImgDatumType> selectByFileModelId(String fileModelId);

    List<ImgDatumType> selectByPid(String pid);

    ImgDatumType selectByDatumTypeName(String typeName);

    /**
     * The boxed Integer return allows null, which a caller must check before doing arithmetic on
     * it.
     */
    Integer queryMaxOrder(String pid);

    int updateByPrimaryKeySelective(ImgDatumType record);

    int updateByPrimaryKey(ImgDatumType record);

    /**
     * Changes only the order of one row; both arguments are named for the mapper's SQL.
     */
    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);
}
