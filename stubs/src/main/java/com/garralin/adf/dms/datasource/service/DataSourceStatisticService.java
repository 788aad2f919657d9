package com.garralin.adf.dms.datasource.service;

/**
 * Stand-in for the platform's dataset statistics.
 */
public interface DataSourceStatisticService {

    /**
     * Recounts a dataset's records and keeps the figure with its time.
     */
    void datasetStatistic(String datasetId);
}
