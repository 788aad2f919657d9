package com.garralin.adf.dms.datasource.dto.datasource;

/**
 * Stand-in for the platform's geodatabase data source.
 */
public class DatabaseDTO extends DataSourceDTO {
}
