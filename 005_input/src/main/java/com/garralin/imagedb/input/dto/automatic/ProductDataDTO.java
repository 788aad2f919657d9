/*
 * Lombok @Data bean describing the production result of one satellite scene.
 */
package com.garralin.imagedb.input.dto.automatic;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 单景卫星生产数据
 *
 */
@Data
public class ProductDataDTO {

    @ApiModelProperty("原始数据标识")
    private String originalDataId;

    @ApiModelProperty("成果影像名称")
    private String productImageName;

    /**
     * Boxed Integer, so null is possible besides the documented codes.
     */
    @ApiModelProperty("生产状态，1-成功，2-失败")
    private Integer productStatus;
}
