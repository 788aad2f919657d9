package com.garralin.webstore.input.entity;

import lombok.Data;

/**
 * Stand-in for the platform's data item of a task (row of tbdm_imp_task_data, without the stored
 * file data): progress counts what the plug-in reported (packages or features).
 */
@Data
public class ImpTaskData {
    private Long id;
    private Long taskId;
    private Long taskUnitId;
    private String dataName;
    private String dataPath;
    /** "datum" or "vector" */
    private String dataType;
    private String datasetName;
    /** TaskStatusEnum value */
    private Integer status;
    private Long progTotal;
    private Long progSuccess;
    private Long progFail;
    private String errorMsg;
    private String log;
}
