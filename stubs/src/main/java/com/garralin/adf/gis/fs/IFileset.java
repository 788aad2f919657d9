package com.garralin.adf.gis.fs;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the platform's file or folder of a file storage.
 */
public interface IFileset {
    String getName();

    String getFullPath();

    /**
     * The extension with its leading dot, as it is written.
     */
    String getExt();

    boolean getIsDirectory();

    List<IFileset> listFiles();

    IFileset getParentFile();

    InputStream openFileStream();

    long getSize();
}
