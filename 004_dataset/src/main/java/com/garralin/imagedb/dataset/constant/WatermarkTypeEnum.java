/*
 * Maps how delivered image data is protected (none, invisible watermark, encryption) to the codes
 * 0 to 2, and getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @Description 水印加密方式枚举值
 */
public enum WatermarkTypeEnum implements IEnum {

    None("不加水印不加密",0),
    Watermark("加不可见水印",1),
    Encrypt("数据加密",2);

    /**
     * Unlike the sibling enums, these fields are final, so they cannot be reassigned after
     * construction.
     */
    private final String description;
    private final int value;

    WatermarkTypeEnum(String description, int value) {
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
     * A code the lookup cannot match falls back to None (0), meaning no protection is applied.
     */
    public static WatermarkTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(WatermarkTypeEnum.class,value).orElse(None);
    }
}
