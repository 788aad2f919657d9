package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import java.util.List;

/**
 * Stand-in for the platform's data source service.
 */
public interface DataSourceService {

    /**
     * The registered data sources of the given kinds (none: all) whose name contains the keyword
     * (null: any).
     */
    List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> types, String keyword, String parentKey);

    /**
     * Queries any dataset: a datum dataset through its datum database, any other through its
     * geodatabase.
     */
    DataQueryResult queryData(String datasetId, QueryFilterDTO filter);
}
