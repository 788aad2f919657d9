/*
 * One day of the daily-new timeline: the date and that day's images.
 */
package com.garralin.imagedb.apply.dto.daily;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 日新图时间轴的一项：某一天的影像
 */
@Data
public class DailyImageResult {
    @ApiModelProperty("日期")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date time;

    @ApiModelProperty("当天的影像")
    private List<DailyImageDTO> images;
}
