package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;

/**
 * Stand-in for the platform's mosaic dataset service.
 */
public interface MosaicDatasetService {

    /**
     * Sets the no-data value and adds the given fields to the catalogue.
     */
    void updateMosaicDataset(MosaicDatasetEditDTO editDTO);
}
