package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.raster.info.RasterInfo;
import org.gdal.gdal.Dataset;
import org.gdal.osr.SpatialReference;

/**
 * Stand-in for the platform's raster file dataset: the info of a raster file read through GDAL
 * when it is opened (the GDAL dataset is not kept open). The extent and resolutions come from the
 * geotransform (so from a world file such as .jgw too); without one, extent is null and the
 * resolutions 0. The spatial reference is the EPSG code of the file's projection, null when
 * there is none or GDAL cannot identify one.
 */
public class RasterFileDataset implements IRasterDataset {
    private final RasterInfo rasterInfo = new RasterInfo();

    RasterFileDataset(String path, Dataset dataset) {
        rasterInfo.setRasterPath(path);
        rasterInfo.setSpatialReferenceSystem(epsgOf(dataset.GetProjectionRef()));
        double[] gt = new double[6];
        dataset.GetGeoTransform(gt);
        boolean georeferenced = !(gt[0] == 0 && gt[1] == 1 && gt[2] == 0 && gt[3] == 0 && gt[4] == 0 && gt[5] == 1);
        if (georeferenced) {
            rasterInfo.setXResolution(Math.hypot(gt[1], gt[4]));
            rasterInfo.setYResolution(Math.hypot(gt[2], gt[5]));
            int w = dataset.getRasterXSize();
            int h = dataset.getRasterYSize();
            double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
            for (int[] c : new int[][]{{0, 0}, {w, 0}, {0, h}, {w, h}}) {
                double x = gt[0] + c[0] * gt[1] + c[1] * gt[2];
                double y = gt[3] + c[0] * gt[4] + c[1] * gt[5];
                xmin = Math.min(xmin, x);
                xmax = Math.max(xmax, x);
                ymin = Math.min(ymin, y);
                ymax = Math.max(ymax, y);
            }
            rasterInfo.setExtent(GeometryFunc.createEnvelope(xmin, ymin, xmax, ymax));
        }
    }

    private static ISpatialReferenceSystem epsgOf(String wkt) {
        if (wkt == null || wkt.isBlank()) return null;
        SpatialReference srs = new SpatialReference(wkt);
        try {
            try {
                srs.AutoIdentifyEPSG();
            } catch (RuntimeException e) {
                // not identifiable: an EPSG code already in the WKT still counts
            }
            String code = srs.GetAuthorityCode(null);
            return code != null && code.matches("\\d+") && "EPSG".equalsIgnoreCase(srs.GetAuthorityName(null))
                    ? SpatialReferenceSystemFunc.createSpatialReference(Integer.parseInt(code)) : null;
        } finally {
            srs.delete();
        }
    }

    @Override
    public RasterInfo getRasterInfo() {
        return rasterInfo;
    }

    /**
     * Nothing is held open, so there is nothing to close.
     */
    @Override
    public void closeRaster() {
    }
}
