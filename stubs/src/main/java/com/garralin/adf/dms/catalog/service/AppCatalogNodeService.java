package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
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

    /**
     * The catalogue appCatalogId as a tree: a root node (id and name the catalogue id) over the
     * nodes without a father; data nodes carry their dataset detail. The other arguments choose
     * what the platform's tree includes and are not used by the stand-in.
     */
    AppCatalogNodeDTO getCatalogTree(String appCatalogId, String fatherId, String keyword, String level,
                                     boolean withFields, boolean withRender, boolean onlyData);

    /**
     * The node with its dataset detail when a data node, or null when unknown.
     */
    AppCatalogNodeDTO getNodeDetail(String nodeId);
}
