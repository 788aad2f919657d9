package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's file of a file package: its place on the storage node
 * (fileLocation, relative to the node's root), where it came from, and its roles.
 */
@Data
public class FileDataUnit {
    private String fileLocation;
    private String fileSourceLocation;
    private List<String> properties;
    private boolean mainFile;
    private String serverId;
    private CatalogFileTypeEnum catalogFileType;
}
