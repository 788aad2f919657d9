/*
 * Lombok @Data bean holding a shapefile data path, model name and production task id for creating
 * a thematic task.
 */
package com.garralin.imagedb.input.dto.automatic;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 根据生产任务创建后台专题任务
 *
 */
@Data
public class ThematicTaskCreateDTO {

    @ApiModelProperty("数据shp路径")
    private String dataPath;

    @ApiModelProperty("解译模型名称")
    private String sceneType;

    @ApiModelProperty("生产任务唯一标识")
    private String productTaskId;
}
