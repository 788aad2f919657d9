package com.garralin.adf.gis.raster;

import javax.annotation.PostConstruct;

import org.gdal.gdal.gdal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's GDAL set-up at start: every GDAL driver is registered once, so that
 * code which opens rasters with gdal.Open directly finds them.
 */
@Component
public class GdalDriverRegistration {
    private static final Logger log = LoggerFactory.getLogger(GdalDriverRegistration.class);

    @PostConstruct
    public void register() {
        try {
            gdal.AllRegister();
        } catch (UnsatisfiedLinkError e) {
            log.warn("GDAL JNI库未加载（-Djava.library.path=stubs/target/native），栅格功能不可用：" + e.getMessage());
        }
    }
}
