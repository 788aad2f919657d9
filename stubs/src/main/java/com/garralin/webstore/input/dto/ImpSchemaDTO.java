package com.garralin.webstore.input.dto;

import lombok.Data;

/**
 * Stand-in for the platform's import schema (row of tbdm_imp_schema): a plug-in with its target
 * parameters (paramValues, JSON), in an optional schema group (groupName).
 */
@Data
public class ImpSchemaDTO {
    private Long id;
    private String name;
    private ImpPluginDTO plugin;
    private String paramValues;
    private String description;
    private String groupName;
}
