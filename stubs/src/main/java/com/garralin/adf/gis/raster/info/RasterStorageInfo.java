package com.garralin.adf.gis.raster.info;

import lombok.Data;

/**
 * Stand-in for the platform's raster storage info (object storage type OSS/S3 and its account).
 */
@Data
public class RasterStorageInfo {
    private String type;
    private String userName;
    private String password;
}
