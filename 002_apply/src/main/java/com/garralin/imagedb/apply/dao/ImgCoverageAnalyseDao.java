/*
 * MyBatis mapper for coverage analysis rows. Results are stored per year, time group and image
 * type, and they are replaced by deleting whole groups and then inserting in batch.
 */
package com.garralin.imagedb.apply.dao;

import com.garralin.imagedb.apply.entity.ImgCoverageAnalyse;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImgCoverageAnalyseDao {
    int deleteByPrimaryKey(String id);

    /**
     * Deletes every row whose time group is in the list for the given year and image type, which
     * clears those groups before batchInsert writes new results.
     */
    int deleteByTimeGroups(@Param("list") List<Integer> timeGroups,@Param("year") Integer year,
                           @Param("imageType")Integer imageType);

    int batchInsert( @Param("list") List<ImgCoverageAnalyse> list);

    ImgCoverageAnalyse selectByPrimaryKey(String id);

    /**
     * Lists the years that have rows for one image type.
     */
    List<Integer> selectYears(@Param("imageType") Integer imageType);

    /**
     * Fetches the rows of one time group, such as a CoverageAnalyseTimeEnum code, for a year and
     * image type.
     */
    List<ImgCoverageAnalyse> selectByTimeGroup( @Param("year")Integer year,
                                                @Param("timeGroup") Integer timeGroup,
                                                @Param("imageType")Integer imageType);
}
