package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * Stand-in for the platform's application catalogue node (table tbdm_app_catalog_node).
 */
@Data
public class AppCatalogNode {
    private String nodeId;
    private String appCatalogId;
    private String fatherId;
    private String nodeName;
    private Integer nodeType;
    private String datasetId;
    private Integer order;
}
