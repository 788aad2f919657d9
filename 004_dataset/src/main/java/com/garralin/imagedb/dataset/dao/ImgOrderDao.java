/*
 * Declares the database operations for ImgOrder rows: single-row access by String id, filtered
 * listing for everyone or for one user through ImageOrderFilterDTO, and a selectMaxNumber lookup.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgOrder;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgOrderDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgOrder record);

    int insertSelective(ImgOrder record);

    ImgOrder selectByPrimaryKey(String id);

    List<ImgOrder> selectAll(@Param("dto") ImageOrderFilterDTO dto);

    List<ImgOrder> selectByUser(String userId, @Param("dto") ImageOrderFilterDTO dto);

    ImgOrder selectMaxNumber(String uuid);

    int updateByPrimaryKeySelective(ImgOrder record);

    int updateByPrimaryKey(ImgOrder record);
}
