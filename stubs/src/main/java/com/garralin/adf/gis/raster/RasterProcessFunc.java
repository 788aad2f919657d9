package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.WarpOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's raster processing functions, on GDAL (gdalwarp through the JNI
 * library of stubs/gdal-jni).
 */
public class RasterProcessFunc {
    private static final Logger log = LoggerFactory.getLogger(RasterProcessFunc.class);

    private RasterProcessFunc() {
    }

    /**
     * Mosaics the source rasters, reprojected to EPSG:targetSrid, and clips them to clipGeometry
     * (given in that reference system) into targetFile (GeoTIFF, or Erdas Imagine for .img).
     * targetResolution is the output cell size in target units (-1 keeps the sources' size);
     * noDataValue, when given, marks the cells outside the polygon. False when a source cannot be
     * opened or the warp fails.
     */
    public static boolean clipRasterFile(List<String> srcRasterFiles, String targetFile, IGeometry clipGeometry,
                                         Integer targetSrid, double targetResolution, Double noDataValue) {
        List<Dataset> sources = new ArrayList<>();
        Path cutlineDir = null;
        try {
            for (String file : srcRasterFiles) {
                Dataset dataset = gdal.Open(file, gdalconstConstants.GA_ReadOnly);
                if (dataset == null) {
                    log.error("栅格数据打开失败：" + file);
                    return false;
                }
                sources.add(dataset);
            }
            // the polygon as a one-row CSV (WKT column; the CSV driver needs a separator, hence the id),
            // described with its reference system by an OGR VRT
            cutlineDir = Files.createTempDirectory("clip");
            Files.write(cutlineDir.resolve("cutline.csv"), ("id,WKT\n1,\"" + clipGeometry.toWkt() + "\"\n").getBytes(StandardCharsets.UTF_8));
            Path vrt = cutlineDir.resolve("cutline.vrt");
            Files.write(vrt, ("<OGRVRTDataSource><OGRVRTLayer name=\"cutline\"><SrcDataSource>"
                    + cutlineDir.resolve("cutline.csv") + "</SrcDataSource><LayerSRS>EPSG:" + targetSrid
                    + "</LayerSRS><GeometryField encoding=\"WKT\" field=\"WKT\"/></OGRVRTLayer></OGRVRTDataSource>")
                    .getBytes(StandardCharsets.UTF_8));

            Vector<String> options = new Vector<>();
            options.add("-of");
            options.add(targetFile.toLowerCase(Locale.ROOT).endsWith(".img") ? "HFA" : "GTiff");
            options.add("-t_srs");
            options.add("EPSG:" + targetSrid);
            options.add("-cutline");
            options.add(vrt.toString());
            options.add("-crop_to_cutline");
            if (targetResolution > 0) {
                options.add("-tr");
                options.add(String.valueOf(targetResolution));
                options.add(String.valueOf(targetResolution));
            }
            if (noDataValue != null) {
                options.add("-dstnodata");
                options.add(String.valueOf(noDataValue));
            }
            options.add("-overwrite");
            new File(targetFile).getAbsoluteFile().getParentFile().mkdirs();
            Dataset result = gdal.Warp(targetFile, sources.toArray(new Dataset[0]), new WarpOptions(options));
            if (result == null) {
                log.error("栅格裁剪失败：" + targetFile);
                return false;
            }
            result.delete();
            return true;
        } catch (IOException e) {
            log.error("栅格裁剪失败：" + e.getMessage(), e);
            return false;
        } finally {
            sources.forEach(Dataset::delete);
            if (cutlineDir != null) {
                for (String name : new String[]{"cutline.csv", "cutline.vrt"}) {
                    cutlineDir.resolve(name).toFile().delete();
                }
                cutlineDir.toFile().delete();
            }
        }
    }
}
