/*
 * MyBatis mapper for image orders. It looks orders up by id or number and lists them, filtered by
 * ImageOrderFilterDTO, either across all users or for one user.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.apply.entity.ImgOrder;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgOrderDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgOrder record);

    int insertSelective(ImgOrder record);

    ImgOrder selectByPrimaryKey(String id);

    List<ImgOrder> selectByNumber(String number);

    List<ImgOrder> selectAll(@Param("dto") ImageOrderFilterDTO dto);

    List<ImgOrder> selectByUser(String userId,@Param("dto")ImageOrderFilterDTO dto);

    /**
     * Returns one order, the one with the greatest number for the keyword, or null if none
     * matches.
     */
    ImgOrder selectMaxNumber(String keyWord);

    int updateByPrimaryKeySelective(ImgOrder record);

    int updateByPrimaryKey(ImgOrder record);
}
