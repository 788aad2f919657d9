package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.config.filemodel.DataPackage;

/**
 * Stand-in for the platform's places where data packages extract their archives: one folder per
 * DataPackage instance under "archive" of the local upload folder (so file migrations, which skip
 * the upload folder, never copy extracted files).
 */
public final class ArchivePackagePath {
    private static final String ARCHIVE_FOLDER = "archive";

    private ArchivePackagePath() {
    }

    /**
     * The folder holding the virtual folders of all packages (not created here).
     */
    public static String getVirtualRoot() {
        return UploadPathConfig.getUploadPath().resolve(ARCHIVE_FOLDER).toString().replace("\\", "/");
    }

    /**
     * The folder where archives of that package are extracted (not created here).
     */
    public static String getVirtualFolder(DataPackage dataPackage) {
        return getVirtualRoot() + "/" + dataPackage.getInstanceId();
    }
}
