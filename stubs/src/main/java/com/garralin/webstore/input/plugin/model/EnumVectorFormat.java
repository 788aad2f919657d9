package com.garralin.webstore.input.plugin.model;

/**
 * Stand-in for the platform's vector file formats that an import scan looks for.
 */
public enum EnumVectorFormat {
    SHAPEFILE(".shp");

    private final String extension;

    EnumVectorFormat(String extension) {
        this.extension = extension;
    }

    /**
     * The extension of the main file, lower case with its dot.
     */
    public String getExtension() {
        return extension;
    }
}
