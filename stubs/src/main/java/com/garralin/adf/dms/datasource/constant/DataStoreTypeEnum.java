package com.garralin.adf.dms.datasource.constant;

/**
 * Stand-in for the platform's kinds of registered data sources.
 */
public enum DataStoreTypeEnum {
    GeoDatabase,
    DatumDatabase,
    FileStorage
}
