/*
 * Holds paired string constants for image records. Each FIELD_ value is a lowercase column name
 * prefixed with f_, and its FIELD_ALIAS_ partner is the Chinese display label for that column. The
 * pairs cover import time and user, satellite, sensor, acquisition time, cloud, flag, dataset id,
 * classification, time phase, resolution, image type, roll angle, data source and receipt time.
 * ImageSortFieldEnum reads five of these names as its descriptions, so renaming a column here also
 * changes those sort constants.
 */
package com.garralin.imagedb.dataset.constant;

/**
 * Holds only static constants, with no state or methods. Column names do not always follow the
 * constant name: FIELD_ROLL_VIEW_ANGLE is f_rollviewangle, with no underscores. Some alias values
 * also differ from their Javadoc label, for example 入库人 for the import user and 卫星名称 for the
 * satellite, so rely on the constant value rather than the comment.
 */
public class ImageFieldConstants {

    /**
     * 字段名:入库时间
     */
    public static final String FIELD_IMPORT_TIME = "f_import_time";
    /**
     * 字段别名：入库时间
     */
    public static final String FIELD_ALIAS_IMPORT_TIME = "入库时间";


    /**
     * 字段名:入库人员
     */
    public static final String FIELD_IMPORT_USER = "f_import_user";
    /**
     * 字段别名：入库人员
     */
    public static final String FIELD_ALIAS_IMPORT_USER = "入库人";

    /**
     * 字段名:卫星
     */
    public static final String FIELD_SATELLITE = "f_satellite";
    /**
     * 字段别名：卫星
     */
    public static final String FIELD_ALIAS_SATELLITE = "卫星名称";

    /**
     * 字段名:传感器
     */
    public static final String FIELD_SENSOR = "f_sensor";
    /**
     * 字段别名：传感器
     */
    public static final String FIELD_ALIAS_SENSOR = "传感器";

    /**
     * 字段名:影像采集时间
     */
    public static final String FIELD_PRODUCT_TIME = "f_product_time";
    /**
     * 字段别名:影像采集时间
     */
    public static final String FIELD_ALIAS_PRODUCT_TIME = "影像采集时间";

    /**
     * 字段名:云量
     */
    public static final String FIELD_CLOUD = "f_cloud";
    /**
     * 字段别名:云量
     */
    public static final String FIELD_ALIAS_CLOUD = "云量";

    /**
     * 字段名:标志
     */
    public static final String FIELD_FLAG = "f_flag";
    /**
     * 字段别名:标志
     */
    public static final String FIELD_ALIAS_FLAG = "标志";

    /**
     * 字段名:影像数据集id
     */
    public static final String FIELD_IMAGE_DATASET_ID = "f_image_dataset_id";
    /**
     *  字段别名:影像数据集id
     */
    public static final String FIELD_ALIAS_IMAGE_DATASET_ID = "影像数据集标识";


    /**
     * 字段名:影像分类
     */
    public static final String FIELD_CLASSIFICATION = "f_classification";
    /**
     *  字段别名:影像分类
     */
    public static final String FIELD_ALIAS_CLASSIFICATION = "影像分类";


    /**
     * 字段名:时相
     */
    public static final String FIELD_TIME = "f_time";
    /**
     *  字段别名:时相
     */
    public static final String FIELD_ALIAS_TIME = "时相";


    /**
     * 字段名:分辨率
     */
    public static final String FIELD_RESOLUTION = "f_resolution";
    /**
     *  字段别名:分辨率
     */
    public static final String FIELD_ALIAS_RESOLUTION = "分辨率";


    /**
     * 字段名:影像类型
     */
    public static final String FIELD_IMAGE_TYPE = "f_image_type";
    /**
     *  字段别名:影像类型
     */
    public static final String FIELD_ALIAS_IMAGE_TYPE = "影像类型";


    /**
     * 字段名:侧摆角
     */
    public static final String FIELD_ROLL_VIEW_ANGLE = "f_rollviewangle";
    /**
     *  字段别名: 侧摆角
     */
    public static final String FIELD_ALIAS_ROLL_VIEW_ANGLE = "侧摆角";


    /**
     * 字段名:数据来源
     */
    public static final String FIELD_DATA_FROM = "f_data_from";
    /**
     *  字段别名: 数据来源
     */
    public static final String FIELD_ALIAS_DATA_FROM = "数据来源";

    /**
     * 字段名:接收时间
     */
    public static final String FIELD_RECEIPT_TIME = "f_receipt_time";
    /**
     *  字段别名: 接收时间
     */
    public static final String FIELD_ALIAS_RECEIPT_TIME = "接收时间";
}
