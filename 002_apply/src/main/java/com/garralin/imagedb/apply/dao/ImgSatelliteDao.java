/*
 * MyBatis mapper for the satellite catalogue. It stores, updates and deletes satellites, looks
 * them up by id, name or id list, and filters the full list. It also keeps a separate display
 * order value per satellite.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgSatellite;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgSatelliteDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgSatellite record);

    int insertSelective(ImgSatellite record);

    ImgSatellite selectByPrimaryKey(String id);

    /**
     * Filters by lists of resolutions, countries and types and by two integer flags. The flags are
     * bound under the snake_case names is_initial_load and is_default_calculate, not under the
     * Java parameter names.
     */
    List<ImgSatellite> selectAll(@Param("resolutions")List<String> resolutions,
                                 @Param("countries")List<String> countries,
                                 @Param("types")List<String> types,
                                 @Param("is_initial_load")Integer isInitialLoad,
                                 @Param("is_default_calculate")Integer isDefaultCalculate);

    List<ImgSatellite> selectByIds(@Param("list")List<String> ids);

    List<ImgSatellite> selectByName(String name);

    /**
     * Returns a boxed Integer, so the missing maximum of an empty table can come back as null
     * rather than 0.
     */
    Integer queryMaxOrder();

    int updateByPrimaryKeySelective(ImgSatellite record);

    int updateByPrimaryKey(ImgSatellite record);

    /**
     * Changes only the order value of the satellite with the given id, using the names "id" and
     * "order" in the SQL.
     */
    int updateOrderByPrimaryKey(@Param("id") String satelliteId,@Param("order") Integer order);
}
