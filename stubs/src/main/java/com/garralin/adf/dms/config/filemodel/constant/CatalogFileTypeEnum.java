package com.garralin.adf.dms.config.filemodel.constant;

/**
 * Stand-in for the platform's kinds of catalogued file units.
 */
public enum CatalogFileTypeEnum {
    File,
    SingleFolder,
    FolderWithChildren
}
