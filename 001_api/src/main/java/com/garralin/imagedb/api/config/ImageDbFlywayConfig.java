/*
 * Runs Flyway schema migrations for the image database during Spring startup. The @Autowired
 * method is invoked with the application context, picks a DataSource, configures Flyway and
 * migrates. Any failure is logged and rethrown, which stops context startup.
 */
package com.garralin.imagedb.api.config;

import com.garralin.adf.dms.common.util.StringUtil;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class ImageDbFlywayConfig {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final String BASE_SQL_LOCATION = "image/db/sql";
    private final String ENCODING = "UTF-8";
    private final String baselineVersion = "20230710";

    @Value("${flyway.image.enabled:true}")
    private Boolean enabled;
    @Value("${flyway.image.defaultSchema:public}")
    private String defaultSchema;

    /**
     * Defaults to null. When blank, the DataSource is looked up by type, which fails if there are
     * several beans of that type.
     */
    @Value("${flyway.image.datasource:#{null}}")
    private String datasourceName;

    @Autowired
    public void migrate(ApplicationContext applicationContext) {
        try {
            if (enabled) {
                DataSource dataSource;
                if (StringUtil.isEmptyOrWhiteSpace(datasourceName)) {
                    dataSource = applicationContext.getBean(DataSource.class);
                } else {
                    dataSource = applicationContext.getBean(datasourceName, DataSource.class);
                }
                // placeholderReplacement(false) leaves ${...} in scripts untouched, and
                // cleanDisabled blocks dropping the schema. baselineOnMigrate lets an existing
                // schema without the t_image_history table be baselined at baselineVersion, and
                // outOfOrder applies lower-versioned scripts added after higher ones have already
                // run.
                Flyway flyway = Flyway.configure().dataSource(dataSource).locations(BASE_SQL_LOCATION).
                        encoding(ENCODING).placeholderReplacement(false).cleanDisabled(true).
                        validateOnMigrate(true).baselineOnMigrate(true).outOfOrder(true).baselineVersion(baselineVersion).
                        defaultSchema(defaultSchema).table("t_image_history").load();
                flyway.migrate();
            }
        } catch (Exception e) {
            log.error("image业务库更新失败", e);
            throw new IllegalStateException("image业务库更新失败", e);
        }
    }
}
