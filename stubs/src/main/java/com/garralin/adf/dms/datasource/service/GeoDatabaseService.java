package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import java.util.List;

/**
 * Stand-in for the platform's geodatabase service: dataset details and queries on the tables,
 * feature classes and mosaic catalogues of the geodatabases.
 */
public interface GeoDatabaseService {

    DataSourceDTO getDatabaseDetail(String dsKey);

    IFeatureWorkspace openGeoWorkspace(String dsKey);

    /**
     * The detail of a dataset, or null when it does not exist.
     */
    DatasetDTO getDatasetDetail(String datasetId);

    DatasetDTO getDatasetDetail(DataSourceDTO database, DatasetTypeEnum type, String tableName);

    DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filter);

    DataQueryResult queryGeoDataset(String dsKey, String tableName, QueryFilterDTO filter);

    long queryDataCount(String datasetId, QueryFilterBasicDTO filter);

    DataQueryResult queryByObjectId(String datasetId, String objectId, String fields, boolean returnGeometry);

    /**
     * Distinct values of filter.fields.
     */
    List<Object> queryDataFieldUniqValues(String dsKey, String datasetName, QueryFilterBasicDTO filter, int limit);

    List<StatQueryResultDTO> queryDataStatistics(String dsKey, String datasetName, StatQueryFilterDTO statFilter);

    /**
     * Feature classes of a geodatabase whose alias (byName false) or name (byName true) contains
     * keyword, one page of them; catalog, featureType and tags narrow nothing in the stand-in.
     */
    PageList<FeatureClassDTO> listAllFeatureClass(String dsKey, String catalog, Integer featureType, String tags,
                                                  boolean byName, String keyword, int pageIndex, int rows);
}
