package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.info.RasterInfo;

import java.util.Map;

/**
 * Stand-in for the platform's mosaic dataset: a set of rasters, each a row of the catalog feature
 * class GWMD_name_CAT (footprint shape, raster path urihash, category 1 or 99 when recycled, and
 * the attributes).
 */
public interface IMosaicDataset extends IGeoDataset {
    IFeatureClass getCatalog();

    ISpatialReferenceSystem getSpatialReferenceSystem();

    RasterInfo getRasterInfo();

    /**
     * Adds a catalog row for the raster (which may be null: a footprint-only row) and returns its
     * objectid, or a negative number on failure. overwrite: null or false adds without looking
     * for the same raster path; true replaces the row of the same path.
     */
    int addRaster(IRasterDataset raster, IGeometry footprint, Map<String, Object> attributes, Boolean overwrite);

    void updateExtent();

    void changeExtent(IEnvelope extent);

    void calculateCellSizeRanges();
}
