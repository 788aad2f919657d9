package com.garralin.adf.gis.raster;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Paths;

/**
 * Stand-in for the platform's raster file workspace: a folder of raster files, opened through
 * GDAL (org.gdal:gdal, native library gdalalljni from stubs/gdal-jni).
 */
public class RasterFileWorkspace {
    private static final Logger log = LoggerFactory.getLogger(RasterFileWorkspace.class);
    private static volatile boolean registered;

    private final String folder;

    public RasterFileWorkspace(String folder) {
        this.folder = folder;
    }

    /**
     * Opens the raster read-only and reads its info; a relative path is taken in this workspace's
     * folder unless it already starts with that folder. Null when GDAL cannot open the file.
     */
    public IRasterDataset openRasterDataset(String fullFilePath) {
        if (fullFilePath == null || fullFilePath.isBlank()) return null;
        boolean inFolder = folder != null && !folder.isBlank() && Paths.get(fullFilePath).normalize().startsWith(Paths.get(folder).normalize());
        String path = folder == null || folder.isBlank() || inFolder ? fullFilePath : Paths.get(folder).resolve(fullFilePath).toString();
        registerDrivers();
        Dataset dataset = gdal.Open(path, gdalconstConstants.GA_ReadOnly);
        if (dataset == null) {
            log.warn("GDAL cannot open raster {}", path);
            return null;
        }
        try {
            return new RasterFileDataset(path, dataset);
        } finally {
            dataset.delete();
        }
    }

    static void registerDrivers() {
        if (registered) return;
        synchronized (RasterFileWorkspace.class) {
            if (registered) return;
            try {
                gdal.AllRegister();
            } catch (UnsatisfiedLinkError e) {
                throw new IllegalStateException("GDAL native library gdalalljni not loaded: build module stubs (stubs/target/native) "
                        + "and start the JVM with -Djava.library.path pointing there", e);
            }
            registered = true;
        }
    }
}
