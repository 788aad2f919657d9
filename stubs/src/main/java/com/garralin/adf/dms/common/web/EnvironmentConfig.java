package com.garralin.adf.dms.common.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

/**
 * Stand-in for the platform's static access to the Spring environment. It is registered as an
 * environment post-processor, so the settings can be read before any bean is made.
 */
public class EnvironmentConfig implements EnvironmentPostProcessor {
    private static Environment environment;

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        environment = env;
    }

    public static String getProperty(String key, String defaultValue) {
        return environment == null ? defaultValue : environment.getProperty(key, defaultValue);
    }
}
