package com.garralin.webstore.input.entity;

import java.util.Date;

import lombok.Data;

/**
 * Stand-in for the platform's import task (row of tbdm_imp_task).
 */
@Data
public class ImpTask {
    private Long id;
    private String name;
    private Long schemaId;
    /** JSON of ImportSourceParams */
    private String sourceParams;
    /** JSON of the plug-in's setting params */
    private String settingParams;
    /** TaskStatusEnum value */
    private Integer status;
    /** e.g. "manual", "automatic" */
    private String taskType;
    private String createUser;
    private Date createTime;
    private Date finishTime;
    /** number of scanned units */
    private Long progTotal;
    private String failMsg;
    private String log;
}
