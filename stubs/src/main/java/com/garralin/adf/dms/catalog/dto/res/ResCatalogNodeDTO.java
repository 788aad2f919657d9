package com.garralin.adf.dms.catalog.dto.res;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's resource catalogue node.
 */
@Data
public class ResCatalogNodeDTO {
    private String nodeId;
    private String nodeName;
    private String fatherId;
    private Integer nodeType;
    private List<ResCatalogNodeDTO> children = new ArrayList<>();
}
