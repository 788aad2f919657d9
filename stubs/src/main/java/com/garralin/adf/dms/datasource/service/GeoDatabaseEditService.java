package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;

/**
 * Stand-in for the platform's editing of geo dataset features (by objectid).
 */
public interface GeoDatabaseEditService {

    boolean updateData(GeoDataEditDTO geoDataEditDTO);

    boolean deleteData(String datasetId, String objectId);
}
