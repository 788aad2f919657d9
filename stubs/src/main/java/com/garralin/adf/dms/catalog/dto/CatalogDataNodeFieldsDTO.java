package com.garralin.adf.dms.catalog.dto;

import lombok.Data;

/**
 * Stand-in for the platform's field of a catalogue data node.
 */
@Data
public class CatalogDataNodeFieldsDTO {
    private String name;
    private String aliasName;
    private Integer fieldType;
    private Integer order;
    private Boolean display;
    private Boolean dataName;
}
