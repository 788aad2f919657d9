/*
 * Request body for resubmitting an order, carrying a required purpose and an optional remark;
 * Lombok @Data generates its accessors.
 */
package com.garralin.imagedb.apply.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 订单再提交
 */
@Data
@ApiModel("影像数据订单再提交")
public class ImageOrderResubmitDTO {

    @ApiModelProperty(value = "数据用途", required = true)
    private String apply_purpose;

    @ApiModelProperty(value = "申请备注", required = false)
    private String apply_desc;
}
