/*
 * Pairs one combined render for a daily image query with the timeline of results it returned.
 */
package com.garralin.imagedb.apply.dto.daily;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DailyImageQueryResult {
    @ApiModelProperty("组合动态影像服务")
    private DatasetRenderDTO render;

    @ApiModelProperty("时间轴")
    private List<DailyImageResult> timeline;

}
