/*
 * Lombok @Data bean holding an import task's identifier and name, both as Strings, with generated
 * accessors.
 */
package com.garralin.imagedb.input.dto.automatic;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 入库任务简单信息
 *
 */
@Data
public class AutomaticTaskSimpleDTO {

    @ApiModelProperty("入库任务标识")
    private String importTaskId;

    @ApiModelProperty("入库任务名称")
    private String importTaskName;
}
