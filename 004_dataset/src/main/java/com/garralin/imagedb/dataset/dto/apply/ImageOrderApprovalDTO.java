/*
 * Carries the approver's decision on an image data order: which order, the opinion and outcome,
 * and, when approved, how the data is delivered and protected, including optional encryption
 * validity dates.
 */
package com.garralin.imagedb.dataset.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Description 影像数据订单审批DTO
 */
@Data
@ApiModel("影像数据订单审批")
public class ImageOrderApprovalDTO {

    @ApiModelProperty(value = "订单Id",required = true)
    private String order_id;

    @ApiModelProperty(value = "审批意见",required = true)
    private String approve_opinion;

    @ApiModelProperty(value = "审批备注",required = false)
    private String approve_desc;

    /**
     * The code is sent as text, while ImageOrderApprovalStatusEnum.getByValue takes an Integer, so
     * it must be parsed first, and a code outside 1 and 2 falls back to Reject.
     */
    @ApiModelProperty(value = "审批状态",allowableValues = "(1:未通过; 2:已完成)",required = true)
    private String status;

    /**
     * The codes match ImageOrderDataExtractionModeEnum, and an unmatched code after parsing falls
     * back to OffLine.
     */
    @ApiModelProperty(value = "数据获取方式",allowableValues = "(0:线下提取; 1:线上提取)",required = false)
    private String extraction_mode;

    /**
     * The codes match WatermarkTypeEnum, and an unmatched code after parsing falls back to None,
     * meaning no watermark or encryption.
     */
    @ApiModelProperty(value = "水印加密方式",allowableValues = "(0:不加水印不加密; 1:加不可见水印; 2:数据加密)",required = false)
    private String watermark_type;

    /**
     * Day-format text as in the annotation's example, which is required only when watermark_type
     * is 2, the encryption code.
     */
    @ApiModelProperty("启用时间-数据加密时必填，示例：2024-11-10")
    private String encryptStartTime;

    @ApiModelProperty("到期时间-数据加密时选填，示例：2024-11-10")
    private String encryptEndTime;
}
