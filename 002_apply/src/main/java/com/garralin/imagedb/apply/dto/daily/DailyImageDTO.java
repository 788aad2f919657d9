/*
 * Describes one daily image for the API: its data and dataset identity, source satellite,
 * resolution, a render for display, and its capture day.
 */
package com.garralin.imagedb.apply.dto.daily;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class DailyImageDTO {
    @ApiModelProperty("数据标识")
    private String dataId;

    @ApiModelProperty("数据名称")
    private String dataName;

    @ApiModelProperty("卫星名称")
    private String satellite;

    @ApiModelProperty("分辨率")
    private Double resolution;

    @ApiModelProperty("数据集标识")
    private String datasetId;

    @ApiModelProperty("数据集名称")
    private String datasetName;

    @ApiModelProperty("影像动态服务")
    private DatasetRenderDTO render;

    /**
     * Only the date survives serialization, computed in GMT+8, so 23:30 UTC becomes the next
     * calendar day.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date time;
}
