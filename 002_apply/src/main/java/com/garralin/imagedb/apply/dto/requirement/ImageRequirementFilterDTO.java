/*
 * Filters for listing data requirements.
 */
package com.garralin.imagedb.apply.dto.requirement;

import lombok.Data;

import java.util.Date;

/**
 * 影像数据需求查询条件（ImgRequirementDao 中的 dto）
 */
@Data
public class ImageRequirementFilterDTO {

    /**
     * 关键字（数据类型、范围、用途、描述）
     */
    private String key;

    /**
     * 申请时间下限
     */
    private Date startTime;

    /**
     * 申请时间上限（当天）
     */
    private Date endTime;

    /**
     * 需求状态；-1 表示未回复（状态非 1）
     */
    private String status;

    /**
     * Paging inputs; being boxed, either may be null when not sent.
     */
    private Integer pageIndex;

    private Integer rows;
}
