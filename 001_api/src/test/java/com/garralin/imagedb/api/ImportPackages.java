/*
 * Writes small test deliveries to disk: a tar.gz holding an XML metadata document and a JPG, and a
 * set of a text file, a GeoTIFF and a JPG in one folder. Both start from the same 32 × 24 gradient
 * JPG. The GeoTIFF is made from it with GDAL, and the tar entries are written with Commons
 * Compress.
 */
package com.garralin.imagedb.api;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * Small image deliveries made by the tests: a GF1-style tar.gz (XML metadata and a JPG quick
 * view) and a text-metadata package (txt, GeoTIFF, JPG).
 */
public final class ImportPackages {
    private ImportPackages() {
    }

    public static String gf1Xml(String satellite, String cloud) {
        // Only the satellite and cloud values vary. Sensor, receive time and the four corners, 116
        // to 117 E and 39 to 40 N, are fixed.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ProductMetaData><SatelliteID>" + satellite + "</SatelliteID>"
                + "<SensorID>PMS1</SensorID><ReceiveTime>2023-06-01 03:12:45</ReceiveTime><CloudPercent>" + cloud + "</CloudPercent>"
                + "<TopLeftLongitude>116</TopLeftLongitude><TopLeftLatitude>40</TopLeftLatitude><TopRightLongitude>117</TopRightLongitude>"
                + "<TopRightLatitude>40</TopRightLatitude><BottomLeftLongitude>116</BottomLeftLongitude><BottomLeftLatitude>39</BottomLeftLatitude>"
                + "<BottomRightLongitude>117</BottomRightLongitude><BottomRightLatitude>39</BottomRightLatitude></ProductMetaData>";
    }

    /**
     * {name}.tar.gz with {name}{xmlSuffix} and {name}{jpgSuffix}.
     */
    public static Path tarGz(Path dir, String name, String xmlSuffix, String jpgSuffix, String xml) throws IOException {
        Files.createDirectories(dir);
        // The JPG is made in its own temporary folder, so only the tar.gz lands in dir.
        Path jpg = jpg(Files.createTempDirectory("pkg"), name);
        Path target = dir.resolve(name + ".tar.gz");
        // Closing the tar stream also finishes the gzip stream and the file and writes the archive
        // trailer, so the archive is complete only after this block.
        try (OutputStream out = Files.newOutputStream(target);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            add(tar, name + xmlSuffix, xml.getBytes(StandardCharsets.UTF_8));
            add(tar, name + jpgSuffix, Files.readAllBytes(jpg));
        }
        return target;
    }

    /**
     * {name}.txt (the given lines), {name}.tif and {name}.jpg.
     */
    public static void textPackage(Path dir, String name, String metadata) throws IOException {
        Files.createDirectories(dir);
        // metadata is written unchanged as UTF-8.
        Files.write(dir.resolve(name + ".txt"), metadata.getBytes(StandardCharsets.UTF_8));
        Path jpg = jpg(dir, name);
        Dataset source = gdal.Open(jpg.toString(), gdalconstConstants.GA_ReadOnly);
        // The TIFF keeps the JPG's pixels and size but has no georeferencing, since no coordinates
        // are passed.
        Dataset tif = gdal.Translate(dir.resolve(name + ".tif").toString(), source, new TranslateOptions(gdal.ParseCommandLine("-of GTiff")));
        // Both datasets are released with delete(); the translated one goes first, so its file is
        // written out.
        tif.delete();
        source.delete();
    }

    private static Path jpg(Path dir, String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 24; y++) {
                // Red grows with x (x × 8, up to 248), green grows with y (y × 10, up to 230), and
                // blue stays 128. Every channel stays within 0..255; for example, pixel (31, 23)
                // is 248, 230, 128.
                image.setRGB(x, y, (x * 8) << 16 | (y * 10) << 8 | 128);
            }
        }
        Path jpg = dir.resolve(name + ".jpg");
        ImageIO.write(image, "jpg", jpg.toFile());
        return jpg;
    }

    private static void add(TarArchiveOutputStream tar, String entryName, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(new File(entryName), entryName);
        // The size must be set before putArchiveEntry, because the tar header records it and the
        // stream checks the bytes written against it.
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}
