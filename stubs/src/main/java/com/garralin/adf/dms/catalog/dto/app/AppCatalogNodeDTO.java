package com.garralin.adf.dms.catalog.dto.app;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's application catalogue tree node (node type 0 folder, 1 data node).
 */
@Data
public class AppCatalogNodeDTO {
    private String nodeId;
    private String nodeName;
    private String fatherId;
    private Integer nodeType;
    private List<AppCatalogNodeDTO> children = new ArrayList<>();
}
