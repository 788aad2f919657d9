/*
 * Declares three operations: fetch the image catalog tree, fetch the data of one node by its ID,
 * and obtain an authentication token.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.imagedb.dataset.dto.catalog.ImageCatalogDataNodeDTO;

public interface ImageCatalogService {
    /**
     * 获得目录树
     */
    AppCatalogNodeDTO getImageCatalogTree();

    /**
     * 获得节点数据
     */
    ImageCatalogDataNodeDTO getNodeDetail(String nodeId);

    /**
     * 获得鉴权token
     */
    String getFinalToken();
}
