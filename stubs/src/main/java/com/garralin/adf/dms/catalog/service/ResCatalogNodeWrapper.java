package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;

/**
 * Stand-in for the platform's contract of resource catalogue node wrappers, which projects
 * implement; a null answer means "left as it is".
 */
public interface ResCatalogNodeWrapper {
    ResCatalogNodeDTO wrapCatalogNode(ResCatalogNodeDTO resCatalogNode);

    ResCatalogNodeDTO wrapCatalogNodeDetail(ResCatalogNodeDTO resCatalogNode);
}
