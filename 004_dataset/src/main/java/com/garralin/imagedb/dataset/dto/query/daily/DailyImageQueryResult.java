/*
 * Result of a daily image query: one combined render service plus a timeline list of
 * DailyImageResult entries, with accessors generated by Lombok.
 */
package com.garralin.imagedb.dataset.dto.query.daily;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DailyImageQueryResult {
    @ApiModelProperty(value = "组合动态影像服务")
    private DatasetRenderDTO render;
    @ApiModelProperty(value = "时间轴")
    private List<DailyImageResult> timeline;
}
