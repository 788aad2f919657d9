package com.garralin.imagedb.input.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 自动归档入库定时任务
 */
@Data
public class ImgScheduleTask implements Serializable {
    /**
     * id标识
     */
    private String id;
    /**
     * 名称
     */
    private String name;
    /**
     * 执行用户
     */
    private String user;
    /**
     * 入库任务参数（入库任务的JSON）
     */
    private String param;
    /**
     * 开始时间
     */
    private Date startTime;
    /**
     * 结束时间
     */
    private Date endTime;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 执行间隔（小时）
     */
    private Long interval;
    /**
     * 是否启用
     */
    private Integer enable;
    /**
     * 最后执行时间
     */
    private Date lastPerformTime;
    /**
     * 执行次数
     */
    private Integer performTimes;
    /**
     * 入库任务标识
     */
    private Long impTaskId;
}
