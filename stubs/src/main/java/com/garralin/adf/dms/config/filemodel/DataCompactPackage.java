package com.garralin.adf.dms.config.filemodel;

/**
 * Stand-in for the platform's compressed-package node of a file-structure model (nodeType
 * CompactPackage): a zip or tar.gz whose members are looked up inside it after extraction.
 */
public class DataCompactPackage extends DatumModelDataObject {
}
