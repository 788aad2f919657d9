package com.garralin.adf.dms.common.config;

import com.garralin.adf.dms.common.web.EnvironmentConfig;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's local upload folder: setting platform.upload-path (default
 * data/upload under the working directory), created when missing.
 */
public final class UploadPathConfig {

    private UploadPathConfig() {
    }

    public static Path getUploadPath() {
        Path path = Paths.get(EnvironmentConfig.getProperty("platform.upload-path", "data/upload")).toAbsolutePath().normalize();
        path.toFile().mkdirs();
        return path;
    }

    /**
     * An uploaded file's full path: a path relative to the upload folder (leading "/" allowed) is
     * resolved against it; an absolute path that exists is returned as it is.
     */
    public static String getFileFullPath(String path) {
        if (path == null) {
            return getUploadPath().toString();
        }
        if (Paths.get(path).isAbsolute() && new File(path).exists()) {
            return Paths.get(path).normalize().toString();
        }
        String relative = path.replace("\\", "/").replaceFirst("^/+", "");
        return getUploadPath().resolve(relative).normalize().toString();
    }
}
