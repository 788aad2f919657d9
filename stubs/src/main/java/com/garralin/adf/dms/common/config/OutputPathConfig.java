package com.garralin.adf.dms.common.config;

import com.garralin.adf.dms.common.web.EnvironmentConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's local output (scratch) folder for exports and packages: setting
 * platform.output-path (default data/output under the working directory), created when missing.
 */
public final class OutputPathConfig {

    private OutputPathConfig() {
    }

    public static Path getOutputPath() {
        Path path = Paths.get(EnvironmentConfig.getProperty("platform.output-path", "data/output")).toAbsolutePath().normalize();
        path.toFile().mkdirs();
        return path;
    }
}
