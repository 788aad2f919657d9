/*
 * Declares MyBatis mapper calls for the fields attached to a datum type, with single and batch
 * insert or delete, lookup by type or id list, and per-row order updates.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgDatumTypeField;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgDatumTypeFieldDao {
    int deleteByPrimaryKey(String id);

    int batchDelete(@Param("list") List<String> list);

    int insert(ImgDatumTypeField record);

    /**
     * The whole list is bound under the name list, so one call writes every record.
     */
    int batchInsert(@Param("list") List<ImgDatumTypeField> list);

    ImgDatumTypeField selectByPrimaryKey(String id);

    List<ImgDatumTypeField> selectByDatumType(String datumType);

    List<ImgDatumTypeField> selectByFieldIds(@Param("list") List<String> list);

    int updateByPrimaryKeySelective(ImgDatumTypeField record);

    int updateByPrimaryKey(ImgDatumTypeField record);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);
}
