package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

/**
 * Stand-in for the platform's file storage service: opens the file storage nodes (data sources of
 * store type FileStorage: the built-in "local" node and rows of tbdm_datasource).
 */
public interface FileStorageService {

    /**
     * The storage of a node, or null when the key is unknown or is no file storage.
     */
    IFileStorage openFileStorage(String serverId);

    /**
     * The storage of the node whose folder holds the path. A relative path, or one in the local
     * upload folder, opens the upload folder; null when no node holds the path.
     */
    IFileStorage openFileStorageByFilePath(String path);

    /**
     * The file storage node whose url is the longest prefix of the path, or null.
     */
    DataSourceDTO getFileStorageNodeByFilePath(String path);

    /**
     * The file workspace (a folder of shapefiles, on OGR) of a vector file: filePath is a .shp
     * (its folder is opened; the layer is then opened by the file's base name) or a folder holding
     * shapefiles. A relative path is taken in the upload folder. Null when the path does not exist.
     */
    IFeatureWorkspace openFileLayerWorkspace(String filePath);
}
