package com.garralin.adf.gis.fs;

import java.io.InputStream;

/**
 * Stand-in for the platform's file storage; paths are full paths that start with the storage URL.
 */
public interface IFileStorage {
    /**
     * The file or folder, or null when it does not exist.
     */
    IFileset getFile(String fullPath);

    IFileset getParentFile(String fullPath);

    boolean fileExist(String fullPath);

    String combinePaths(String base, String... parts);

    void createDirectory(String parentPath, String name);

    void upload(InputStream in, String targetFullPath, boolean overwrite);

    String getStorageUrl();

    void close();
}
