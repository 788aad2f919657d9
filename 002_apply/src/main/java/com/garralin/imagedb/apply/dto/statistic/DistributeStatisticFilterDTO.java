/*
 * Holds the filters for a distribution statistic query. The filters are the image type, the
 * grouping dimension, a time range and a list of satellite names; Lombok's @Data generates the
 * getters and setters.
 */
package com.garralin.imagedb.apply.dto.statistic;

import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DistributeStatisticFilterDTO {
    @ApiModelProperty("11-原始影像，21-成果影像，71-专题产品")
    private Integer imageType;//影像类型
    /**
     * Unlike the repertory filter, codes 5 and 6 are absent here, and code 7 groups by year,
     * month, unit and type together.
     */
    @ApiModelProperty("统计纬度：1-分发单位，2-数据类型，3-月度，4-年度，7-年_月_单位_类型")
    private Integer statisticType;
    @ApiModelProperty("时间条件")
    private TimeFilterDTO timeFilter; //时间条件
    @ApiModelProperty("卫星名称数组")
    private List<String> satelliteNameArray; //卫星名称数组
}
