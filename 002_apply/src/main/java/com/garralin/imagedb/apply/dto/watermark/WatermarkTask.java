/*
 * One watermark (encryption) task as the watermark service reports it.
 */
package com.garralin.imagedb.apply.dto.watermark;

import lombok.Data;

/**
 * 水印（加密）任务信息
 */
@Data
public class WatermarkTask {
    private String id;
    private String type;
    /**
     * success、fail 或进行中的其他状态
     */
    private String status;
    /**
     * Times and the elapsed time are kept as strings, not parsed into dates.
     */
    private String beginTime;
    private String endTime;
    private String timeElapsed;
    private String dataResult;
    private String inPath;
    private String outPath;
    /**
     * isCopyData is text, not a boolean.
     */
    private String isCopyData;
    private Integer fileNum;
    private Long fileSize;
    private String createdAt;
    private String remark;
}
