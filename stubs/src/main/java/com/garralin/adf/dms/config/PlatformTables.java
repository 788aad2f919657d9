package com.garralin.adf.dms.config;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's own tables: creates them, with their small seed, at start
 * (stubs/platform-tables.sql; every statement may run again).
 */
@Component
public class PlatformTables {
    @Resource
    private DataSource dataSource;

    @PostConstruct
    public void create() {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("stubs/platform-tables.sql"));
        populator.setSqlScriptEncoding("UTF-8");
        populator.execute(dataSource);
    }
}
