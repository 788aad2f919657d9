package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.pg.PgWorkspace;

/**
 * Stand-in for the platform's geodatabase helpers: a geodatabase data source opens as a PostGIS
 * workspace (the caller closes it).
 */
public class GeoDatabaseUtil {

    public static IFeatureWorkspace openGeoDatabase(DataSourceDTO dataSource) {
        if (dataSource == null || dataSource.getUrl() == null) {
            return null;
        }
        return new PgWorkspace(dataSource.getUrl(), dataSource.getUserName(), dataSource.getPassword());
    }
}
