/*
 * Holds the string constants for coverage analysis: the name of its table and the dictionary codes
 * for sensor and image classification.
 */
package com.garralin.imagedb.apply.constant;

public class CoverageAnalyseDatasetConstants {

    /**
     * 表名
     */
    public static final String COVERAGE_ANALYSE_TABLE = "tbimg_coverageanalyse";

    /**
     * 传感器分类
     */
    public static final String DIC_SENSOR_CLASSIFICATION = "DIC_SensorClassification";

    /**
     * 影像分类
     */
    public static final String DIC_IMAGE_CLASSIFICATION = "DIC_DOMClassification";


}
