/*
 * Names the sample data table and three keys for a sample's annotation, data range and linked
 * image.
 */
package com.garralin.imagedb.dataset.constant;

public class SampleDatasetConstants {

    public static final String SAMPLE_TABLE = "tb_sample_data";

    /**
     * 样本集标注
     */
    public static final String KEY_LABEL = "label";

    /**
     * 数据范围
     */
    public static final String KEY_RANGE = "range";

    /**
     * 关联影像
     */
    public static final String KEY_IMG = "img";

}
