package com.garralin.webstore.input.dto;

import lombok.Data;

/**
 * Stand-in for the platform's request to create an import task of a schema (and start it when
 * startTask is set).
 */
@Data
public class ImpTaskCreateDTO {
    private String name;
    private Long schemaId;
    /** JSON of ImportSourceParams */
    private String sourceParams;
    /** JSON of the plug-in's setting params */
    private String settingParams;
    /** e.g. "manual" (default) or "automatic" */
    private String taskType;
    private String createUser;
    private boolean startTask;
}
