/*
 * Answer given to an open data requirement.
 */
package com.garralin.imagedb.apply.dto.requirement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 影像数据需求审批（答复）
 */
@Data
@ApiModel("影像数据需求审批")
public class ImageRequirementApprovalDTO {

    @ApiModelProperty(value = "需求Id", required = true)
    private String id;

    /**
     * Snake_case so the JSON key approve_reply binds directly.
     */
    @ApiModelProperty(value = "审批答复")
    private String approve_reply;
}
