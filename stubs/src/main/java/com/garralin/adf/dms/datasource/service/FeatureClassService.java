package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;

/**
 * Stand-in for the platform's feature-class service.
 */
public interface FeatureClassService {

    /**
     * Creates the feature class in the geodatabase dsKey and returns its name.
     */
    String createFeatureClass(FeatureClassCreateDTO createDTO);
}
