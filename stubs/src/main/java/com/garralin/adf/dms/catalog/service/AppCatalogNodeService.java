package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;

/**
 * Stand-in for the platform's application catalogue service.
 */
public interface AppCatalogNodeService {

    /**
     * The node, or null when unknown.
     */
    AppCatalogNode selectByNodeId(String nodeId);

    /**
     * Adds a data node for a dataset under fatherId (null: the catalogue's root) and returns its id.
     */
    String addDataNode(String appCatalogId, String fatherId, String nodeName, String datasetId);
}
