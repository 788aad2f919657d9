package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;

/**
 * Stand-in for the platform's editing of datum dataset records.
 */
public interface DatumDatabaseEditService {

    boolean updateData(GeoDataEditDTO geoDataEditDTO);

    boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex);

    /**
     * Sets updateField of the matching records to the value of updateValueScript; returns how
     * many.
     */
    long batchUpdateDataByFilter(DataBatchUpdateDTO dataBatchUpdateDTO);

    long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO);
}
