package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;

/**
 * Stand-in for the platform's render index service (publishing map services of datasets).
 */
public interface RenderIndexService {

    DatasetRenderDTO createVectorRenderIndex(VTileServiceCreateDTO createDTO);

    DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO createDTO, boolean withCatalogRenderIndex);

    void deleteDatasetRender(String datasetId);

    void reloadRenderIndexCache(DatasetRenderDTO render);

    /**
     * The vector style chosen for the dataset, or the default style.
     */
    VectorRenderStyleDTO getVectorRenderStyle(String datasetId);

    void chooseVectorRenderStyle(String datasetId, String styleId);
}
