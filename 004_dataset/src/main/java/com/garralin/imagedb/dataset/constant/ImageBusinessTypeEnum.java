/*
 * Classifies image fields as system, inherent or extension fields. Each constant pairs a Chinese
 * label with an integer code, and getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ImageBusinessTypeEnum implements IEnum {

    /**
     * 系统字段
     */
    SystemField("系统字段", 0),

    /**
     * 固有字段
     */
    InherentField("固有字段", 1),

    /**
     * 扩展字段
     */
    ExtensionField("扩展字段", 2),

    ;


    private final String description;
    private final int value;

    ImageBusinessTypeEnum(String description, int value) {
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
     * A code the lookup does not match falls back to ExtensionField, never to null.
     */
    public static ImageBusinessTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageBusinessTypeEnum.class, value).orElse(ExtensionField);
    }

}
