package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

/**
 * Stand-in for the platform's registered data source: a geodatabase (url = JDBC url), a datum
 * database or a file storage (url = root folder).
 */
@Data
public class DataSourceDTO {
    private String key;
    private String name;
    private String url;
    private String userName;
    private String password;
    private Integer dataSourceType;
    /** a DataStoreTypeEnum name */
    private String dataStoreType;
}
