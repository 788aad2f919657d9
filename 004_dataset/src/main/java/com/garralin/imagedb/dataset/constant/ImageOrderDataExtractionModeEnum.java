/*
 * Maps the two ways of delivering ordered image data, offline and online, to the codes 0 and 1
 * with display text, and getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @Description 数据获取方式枚举值
 */
public enum ImageOrderDataExtractionModeEnum implements IEnum {

    OffLine("线下提取",0),
    OnLine("线上提取",1);

    private String description;
    private int value;

    ImageOrderDataExtractionModeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return description;
    }

    /**
     * A code the lookup cannot match falls back to OffLine (0), so an unknown or missing mode is
     * treated as offline extraction.
     */
    public static ImageOrderDataExtractionModeEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageOrderDataExtractionModeEnum.class,value).orElse(OffLine);
    }
}
