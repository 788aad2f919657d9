package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's kinds of geo datasets.
 */
public enum GeoDatasetType {
    Table,
    FeatureClass,
    MosaicDataset
}
