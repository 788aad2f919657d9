/*
 * Lombok @Data bean with the inputs for creating an automated import task tied to a production
 * task and its per-scene results.
 */
package com.garralin.imagedb.input.dto.automatic;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 影像产品自动化生产任务创建
 *
 */
@Data
public class ImageProductAutomaticTaskCreateDTO {

    @ApiModelProperty("生产任务唯一标识")
    private String productTaskId;

    @ApiModelProperty("入库类型，0-无人值守自动入库，1-按需手动触发入库")
    private Integer importType;

    @ApiModelProperty("入库方案分组名称")
    private String importSchemaGroupName;

    @ApiModelProperty("数据文件夹路径")
    private String dataPath;

    @ApiModelProperty("是否迁移数据")
    private Boolean isMigrateData;

    /**
     * Stored apart from productDataArray, and nothing here keeps it equal to that list's size.
     */
    @ApiModelProperty("生产的成果影像数量")
    private Integer productDataCount;

    @ApiModelProperty("生产的数据数组")
    private List<ProductDataDTO> productDataArray;
}
