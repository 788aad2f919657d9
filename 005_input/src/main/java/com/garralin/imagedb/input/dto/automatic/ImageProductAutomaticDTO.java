/*
 * Lombok @Data bean carrying a production task identifier together with the list of ProductDataDTO
 * entries it produced.
 */
package com.garralin.imagedb.input.dto.automatic;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 影像产品自动化生产参数传入
 *
 */
@Data
public class ImageProductAutomaticDTO {

    @ApiModelProperty("生产任务唯一标识")
    private String productTaskId;

    @ApiModelProperty("生产的数据数组")
    private List<ProductDataDTO> productDataArray;
}
