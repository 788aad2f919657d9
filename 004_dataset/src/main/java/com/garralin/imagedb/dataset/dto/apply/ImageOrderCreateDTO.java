/*
 * Carries an applicant's request for image data: purpose and note, who is applying and from which
 * unit, the chosen data ids, and their count and total size.
 */
package com.garralin.imagedb.dataset.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Description 影像数据订单申请DTO
 */
@Data
@ApiModel("影像数据订单创建")
public class ImageOrderCreateDTO {

    @ApiModelProperty(value = "数据用途",required = true)
    private String apply_purpose;

    @ApiModelProperty(value = "申请备注",required = false)
    private String apply_desc;

    @ApiModelProperty(value = "申请人id",required = true)
    private String apply_userid;

    @ApiModelProperty(value = "申请人名称",required = true)
    private String apply_username;

    @ApiModelProperty(value = "申请人单位",required = true)
    private String apply_userunit;

    /**
     * One string of ids joined by commas, for example "a,b,c", so it must be split before the ids
     * can be used one by one.
     */
    @ApiModelProperty(value = "数据id，以逗号分隔",required = true)
    private String data;

    /**
     * Declared separately from data, so nothing in this class ties this count to the number of ids
     * in the comma list.
     */
    @ApiModelProperty(value = "影像数据条数",required = true)
    private Integer data_number;

    @ApiModelProperty(value = "影像数据量",required = true)
    private Integer data_size;
}
