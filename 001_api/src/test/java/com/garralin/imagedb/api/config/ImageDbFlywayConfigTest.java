/*
 * Checks that script version 20230711 appears exactly once as a successful entry in
 * t_image_history. It then checks that calling migrate again with the application context adds no
 * history rows, which would appear if any script were re-applied.
 */
package com.garralin.imagedb.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.imagedb.api.ImageDbTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The image scripts are applied at start and recorded in t_image_history; running the
 * migration again applies nothing.
 */
class ImageDbFlywayConfigTest extends ImageDbTestBase {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImageDbFlywayConfig flywayConfig;
    @Autowired
    private ApplicationContext applicationContext;

    @Test
    void scriptsAreRecordedOnceAndNotAppliedAgain() {
        Integer applied = jdbcTemplate.queryForObject(
                "select count(*) from t_image_history where version = ? and success", Integer.class, "20230711");
        assertEquals(1, applied);
        int before = jdbcTemplate.queryForObject("select count(*) from t_image_history", Integer.class);

        // A second run must find every script applied; any new history row means a script ran
        // again.
        flywayConfig.migrate(applicationContext);

        assertEquals(before, jdbcTemplate.queryForObject("select count(*) from t_image_history", Integer.class));
        // Guards against the comparison passing on an empty history table.
        assertTrue(before >= 1);
    }
}
