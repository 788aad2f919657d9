package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's data source service, over the data source registry of
 * DataSourceManager (its built-in sources and table tbdm_datasource).
 */
@Service
public class DataSourceServiceImpl implements DataSourceService {
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Override
    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> types, String keyword, String parentKey) {
        Set<String> keys = new LinkedHashSet<>(List.of(DataSourceManager.SYSTEM_KEY, "local"));
        keys.addAll(jdbcTemplate.queryForList("select key from tbdm_datasource order by key", String.class));
        List<DataSourceDTO> list = new ArrayList<>();
        for (String key : keys) {
            DataSourceDTO dataSource = dataSourceManager.getDataSourceDetail(key);
            if (dataSource == null) {
                continue;
            }
            boolean typeMatch = types == null || types.isEmpty() || types.stream().anyMatch(t -> t.name().equals(dataSource.getDataStoreType()));
            boolean nameMatch = keyword == null || (dataSource.getName() != null && dataSource.getName().contains(keyword));
            if (typeMatch && nameMatch) {
                list.add(dataSource);
            }
        }
        return list;
    }

    @Override
    public DataQueryResult queryData(String datasetId, QueryFilterDTO filter) {
        if (DatasetUtil.getDatasetNameInfo(datasetId).getType() == DatasetTypeEnum.DatumDataset.getValue()) {
            return datumDatabaseService.queryGeoDataset(datasetId, filter);
        }
        return geoDatabaseService.queryGeoDataset(datasetId, filter);
    }
}
