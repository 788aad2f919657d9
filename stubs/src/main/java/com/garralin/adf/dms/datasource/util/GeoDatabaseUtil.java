package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.pg.PgWorkspace;

import org.gdal.gdal.gdal;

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

    /**
     * The GDAL path of an object in OSS storage ("oss://bucket/key", "http(s)://host/bucket/key" or
     * "bucket/key"): /vsioss/bucket/key, with the account set as GDAL's OSS credentials.
     */
    public static String vsiOSSPath(String path, String accessKey, String secretKey) {
        gdal.SetConfigOption("OSS_ACCESS_KEY_ID", accessKey);
        gdal.SetConfigOption("OSS_SECRET_ACCESS_KEY", secretKey);
        return "/vsioss/" + objectKey(path);
    }

    /**
     * As vsiOSSPath for S3 storage: /vsis3/bucket/key with GDAL's AWS credentials.
     */
    public static String vsiS3Path(String path, String accessKey, String secretKey) {
        gdal.SetConfigOption("AWS_ACCESS_KEY_ID", accessKey);
        gdal.SetConfigOption("AWS_SECRET_ACCESS_KEY", secretKey);
        return "/vsis3/" + objectKey(path);
    }

    private static String objectKey(String path) {
        String key = path.replace("\\", "/");
        int scheme = key.indexOf("://");
        if (scheme >= 0) {
            key = key.substring(scheme + 3);
            if (!path.startsWith("oss://") && !path.startsWith("s3://")) {
                key = key.substring(key.indexOf('/') + 1);
            }
        }
        return key.replaceFirst("^/+", "");
    }
}
