package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import java.util.List;

/**
 * Stand-in for the platform's datum database service: the registered datum datasets of a datum
 * database and queries on them.
 */
public interface DatumDatabaseService {

    /**
     * The datum databases whose name contains the keyword (null: all) and that are kept in the
     * geodatabase of geoDatabaseKey (null: any).
     */
    List<DatumDatabaseDTO> listDatumDatabase(String keyword, String geoDatabaseKey);

    /**
     * The detail of a datum dataset, or null when it does not exist.
     */
    DatumDatasetDTO getDatasetDetail(String datasetId);

    DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSource, String name);

    /**
     * Datum datasets of a datum database, filtered by datum types (none: all) and a keyword on the
     * name or alias, one page (pageIndex from 0; no rows: all), with the count of each type.
     */
    DatasetPageList listDatumDataset(String dsKey, List<Integer> datumTypes, String keyword, Integer pageIndex, Integer rows);

    /**
     * Registers a datum dataset over a geo dataset and returns its id.
     */
    String createDatumDataset(String dsKey, String name, String aliasName, String desc, DatumDatasetTypeEnum type, String geoDatasetId);

    DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filter);

    long queryDataCount(String datasetId, QueryFilterBasicDTO filter);

    List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO filter, Integer limit);
}
