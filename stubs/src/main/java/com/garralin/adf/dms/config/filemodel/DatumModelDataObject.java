package com.garralin.adf.dms.config.filemodel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's node of a file-structure model: the key node of a data package or
 * one of its members. pattern is a file-name pattern ("*" and "?" wildcards, alternatives
 * separated by "|", "{name}" = the key's name without extension, "/" into sub-folders), compared
 * case-insensitively; properties are the roles given to the matching files (e.g. "CKMetaFile",
 * "Snapshot", "RasterFile").
 */
@Data
public class DatumModelDataObject {
    private String name;
    /** a FileModelNodeTypeEnum value */
    private int nodeType;
    private String pattern;
    private List<String> properties = new ArrayList<>();
    private boolean required;
}
