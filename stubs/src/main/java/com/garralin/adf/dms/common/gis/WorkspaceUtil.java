package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspace;

/**
 * Stand-in for the platform's workspace helpers: a local file geodatabase is a folder of
 * shapefiles, opened as an OgrWorkspace.
 */
public final class WorkspaceUtil {

    private WorkspaceUtil() {
    }

    /**
     * The file workspace on the folder dirPath, which is created when missing.
     */
    public static IFeatureWorkspace createLocalFileGeodatabase(String dirPath) {
        if (dirPath == null || dirPath.isBlank()) {
            throw new IllegalArgumentException("文件工作空间路径为空");
        }
        return new OgrWorkspace(dirPath);
    }
}
