/*
 * Lombok @Data bean pairing a schema name with a data path for creating schema tasks.
 */
package com.garralin.imagedb.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 入库方案任务创建 DTO 对象
 *
 */
@Data
public class SchemaTaskCreateDTO {

    @ApiModelProperty("方案名称")
    private String schemaName;

    @ApiModelProperty("数据路径")
    private String dataPath;

}
