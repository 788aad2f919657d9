/*
 * Holds one image order as a plain record. Lombok's @Data generates the getters, setters, equals,
 * hashCode and toString from the fields, so adding or renaming a field changes those methods too.
 * The fields cover the request and its approval, the order's file location, image count and total
 * size, its timestamps, a status code string, an extraction mode, a logical-delete flag, and
 * watermark and encryption settings. The encryption start and end are kept as strings, not dates.
 */
package com.garralin.imagedb.apply.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 影像订单实体类
 */
@Data
public class ImgOrder implements Serializable {
    /**
     * 影像订单表，id
     */
    private String fId;

    /**
     * 遥感数据名称，目前是英文数据名称
     */
    private String fName;

    /**
     * 中文名称
     */
    private String fDesc;

    /**
     * 订单编号
     */
    private String fNumber;

    /**
     * 应用目的
     */
    private String fApplyPurpose;

    /**
     * 应用描述
     */
    private String fApplyDesc;

    /**
     * 申请人的id
     */
    private String fApplyUserid;

    /**
     * 申请人的用户名
     */
    private String fApplyUsername;

    /**
     * 申请的单位
     */
    private String fApplyUserunit;

    /**
     * 审批人Id
     */
    private String fApproveUserid;

    /**
     * 审批人的用户名
     */
    private String fApproveUsername;

    /**
     * 审批意见
     */
    private String fApproveOpinion;

    /**
     * 审批描述例如审批人的用户名+申请人+时间
     */
    private String fApproveDesc;

    /**
     * 订单文件存放位置
     */
    private String fData;

    /**
     * 订单包含的影像数量（入库、归档、分发）
     */
    private Integer fDataNumber;

    /**
     * 订单影像文件大小之和
     */
    private Integer fDataSize;

    /**
     * 订单生成时间
     */
    private Date fCreatetime;

    /**
     * 申请时间
     */
    private Date fApplytime;

    /**
     * 审批时间
     */
    private Date fApprovaltime;

    /**
     * 订单状态，0为申请，1为审批通过，2为审批失败，3为提取成功，4为提取失败，5为反馈
     */
    private String fStatus;

    /**
     * 订单提取方式0:原文件方式，1：标准产品方式
     */
    private String fExtractionMode;

    /**
     * 影像是否被逻辑删除 1为删除 0为未删除
     */
    private Integer fIsdeleted;

    /**
     * 影像订单-水印类型：0-不打水印 ，1-文本水印
     */
    private Integer watermarkType;

    /**
     * 影像订单-文本水印信息
     */
    private String watermarkMassage;

    /**
     * 影像订单-加密开始时间
     */
    private String encryptStartTime;

    /**
     * 影像订单-加密结束时间
     */
    private String encryptEndTime;

    /**
     * Fixed at 1 so Java serialization checks against a stable version. Changing it makes data
     * serialized earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

}
