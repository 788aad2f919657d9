/*
 * Holds the filters for a repository statistic query, with Lombok generating the accessors.
 * Besides image type, grouping dimension and satellite names, it states which date the time range
 * is applied to.
 */
package com.garralin.imagedb.apply.dto.statistic;

import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class RepertoryStatisticFilterDTO {

    /**
     * These codes add image samples (31) and tile samples (41), which the distribution filter does
     * not list.
     */
    @ApiModelProperty("11-原始影像，21-成果影像，31-影像样本，41-瓦片样本，71-专题产品")
    private Integer imageType ;//影像类型

    @ApiModelProperty("统计纬度：2-数据类型，3-月度，4-年度，5-类型_月度，6-类型_年度")
    private Integer statisticType;

    /**
     * Gives meaning to timeFilter, so that field is read against the date chosen here.
     */
    @ApiModelProperty("时间条件类型：1-影像采集时间，2-入库时间")
    private Integer timeFilterType;

    @ApiModelProperty("时间条件")
    private TimeFilterDTO timeFilter; //时间条件

    @ApiModelProperty("卫星名称数组")
    private List<String> satelliteNameArray; //卫星名称数组

}
