package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's dataset statistics: the record count of a dataset, kept in
 * tbdm_dataset_statistic.
 */
@Service
public class DataSourceStatisticServiceImpl implements DataSourceStatisticService {
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public void datasetStatistic(String datasetId) {
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setReturnCount(true);
        filter.setRows(1);
        Long count = dataSourceService.queryData(datasetId, filter).getTotal();
        jdbcTemplate.update("insert into tbdm_dataset_statistic (dataset_id, data_count, stat_time) values (?, ?, ?) "
                + "on conflict (dataset_id) do update set data_count = excluded.data_count, stat_time = excluded.stat_time",
                datasetId, count, new Date());
    }
}
