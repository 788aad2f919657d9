/*
 * Request body for creating an image data order, carrying the applicant, the purpose and the
 * selected data; Lombok @Data generates accessors and Swagger documents the fields.
 */
package com.garralin.imagedb.apply.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 创建订单
 */
@Data
@ApiModel("影像数据订单创建")
public class ImageOrderCreateDTO {

    @ApiModelProperty(value = "数据用途", required = true)
    private String apply_purpose;

    @ApiModelProperty(value = "申请备注", required = false)
    private String apply_desc;

    @ApiModelProperty(value = "申请人id", required = true)
    private String apply_userid;

    @ApiModelProperty(value = "申请人名称", required = true)
    private String apply_username;

    @ApiModelProperty(value = "申请人单位", required = true)
    private String apply_userunit;

    /**
     * Several ids travel in one string, for example ids 12 and 15 as "12,15"; this class does not
     * split or validate it.
     */
    @ApiModelProperty(value = "数据id，以逗号分隔", required = true)
    private String data;

    @ApiModelProperty(value = "影像数据条数", required = true)
    private Integer data_number;

    /**
     * This size is an Integer, while each attached image's datasize is a Double.
     */
    @ApiModelProperty(value = "影像数据量", required = true)
    private Integer data_size;
}
