/*
 * Declares the database operations for ImgRequirement rows: single-row access by String id and
 * filtered listing through ImageRequirementFilterDTO, either across all users or for one user.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.dto.requirement.ImageRequirementFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgRequirement;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgRequirementDao {

    int deleteByPrimaryKey(String id);

    int insert(ImgRequirement record);

    int insertSelective(ImgRequirement record);

    ImgRequirement selectByPrimaryKey(String id);

    /**
     * The filter is bound under the name dto, so the mapped statement reads its fields through
     * that prefix.
     */
    List<ImgRequirement> selectAll(@Param("dto") ImageRequirementFilterDTO dto);

    List<ImgRequirement> selectByUser(String userId, @Param("dto") ImageRequirementFilterDTO dto);

    int updateByPrimaryKeySelective(ImgRequirement record);

    int updateByPrimaryKey(ImgRequirement record);
}
