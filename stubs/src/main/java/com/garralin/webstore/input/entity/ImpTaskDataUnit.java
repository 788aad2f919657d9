package com.garralin.webstore.input.entity;

import lombok.Data;

/**
 * Stand-in for the platform's import unit of a task (row of tbdm_imp_task_unit): progress counts
 * data items.
 */
@Data
public class ImpTaskDataUnit {
    private Long id;
    private Long taskId;
    private String unitName;
    private String unitCode;
    private String unitPath;
    /** TaskStatusEnum value */
    private Integer status;
    private Long progTotal;
    private Long progSuccess;
    private Long progFail;
    private String log;
}
