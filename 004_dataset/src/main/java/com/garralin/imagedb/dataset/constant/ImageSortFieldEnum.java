/*
 * Maps sort codes 1 to 7 to the column names that image records can be ordered by. Unlike the
 * other enums, getDesc here returns a column name, not a readable label. Five of the names come
 * from ImageFieldConstants.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ImageSortFieldEnum implements IEnum {

    Satellite(ImageFieldConstants.FIELD_SATELLITE, 1),
    Sensor(ImageFieldConstants.FIELD_SENSOR, 2),
    ProductTime(ImageFieldConstants.FIELD_PRODUCT_TIME, 3),
    Cloud(ImageFieldConstants.FIELD_CLOUD, 4),
    /**
     * f_datasize and f_dataname are inline literals with no matching ImageFieldConstants entry.
     */
    DataSize("f_datasize", 5),
    Resolution(ImageFieldConstants.FIELD_RESOLUTION, 6),
    DataName("f_dataname", 7),

    ;

    private final String description;
    private final int value;

    ImageSortFieldEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }

    /**
     * An unmatched code falls back to ProductTime, so sorting defaults to f_product_time.
     */
    public static ImageSortFieldEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageSortFieldEnum.class, value).orElse(ProductTime);
    }

}
