/*
 * One stored push attempt, including attempts that were refused.
 */
package com.garralin.imagedb.apply.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 影像推送记录
 */
@Data
public class ImgPush implements Serializable {
    /**
     * 记录id
     */
    private String id;
    /**
     * 推送的数据id，以逗号分隔
     */
    private String dataIds;
    /**
     * 任务标识
     */
    private String taskId;
    private String type;
    private String module;
    /**
     * 系统标识（SC、JY）
     */
    private String systemId;
    /**
     * 推送时间
     */
    private Date pushTime;
    /**
     * 是否成功：1成功，0失败
     */
    private Integer success;
    /**
     * 失败信息
     */
    private String msg;
    /**
     * 接口返回内容（最多500字符）
     */
    private String extension;

    /**
     * Fixed version id for Java serialization of this Serializable entity.
     */
    private static final long serialVersionUID = 1L;
}
