package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's geo dataset: a table, a feature class or a mosaic dataset.
 */
public interface IGeoDataset {
    String getName();

    GeoDatasetType getType();
}
