package com.garralin.adf.dms.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's default coordinate scheme (prefix {@code dms.coord-scheme}); an
 * unset SRID is null, which the callers read as 4490.
 */
@Component
@ConfigurationProperties(prefix = "dms.coord-scheme")
public class DefaultCoordSchemeProperties {
    /** EPSG code of the default coordinate system */
    private Integer srid;

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }
}
