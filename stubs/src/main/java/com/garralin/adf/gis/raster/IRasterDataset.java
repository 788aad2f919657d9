package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.raster.info.RasterInfo;

/**
 * Stand-in for the platform's raster dataset (an open raster file).
 */
public interface IRasterDataset {
    RasterInfo getRasterInfo();

    void closeRaster();
}
