package com.garralin.adf.gis.raster.info;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import lombok.Data;

/**
 * Stand-in for the platform's raster info, of a raster file or of a mosaic dataset. extent (the
 * raster's bounds in its reference system, may be null) gives the footprint of a raster added to a
 * mosaic without one.
 */
@Data
public class RasterInfo {
    private ISpatialReferenceSystem spatialReferenceSystem;
    private String rasterPath;
    private double xResolution;
    private double yResolution;
    private IEnvelope extent;
    private RasterStorageInfo storageInfo;
    private Double[] invalidValue;
}
