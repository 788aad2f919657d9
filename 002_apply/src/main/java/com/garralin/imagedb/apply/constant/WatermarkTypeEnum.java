/*
 * Chooses how exported data is protected: not at all, code 0; with an invisible watermark, code 1;
 * or by encryption, code 2.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 水印类型字典
 */
public enum WatermarkTypeEnum implements IEnum {
    None("不加水印不加密",0),
    Watermark("加不可见水印",1),
    Encrypt("数据加密",2);


    private final String description;

    private final int value;

    WatermarkTypeEnum(String description, int value) {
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
     * If IEnum finds no constant for the code, None is returned, so an unmatched value means no
     * protection.
     */
    public static WatermarkTypeEnum getByValue(Integer value){
        return IEnum.getByValue(WatermarkTypeEnum.class,value).orElse(None);
    }
}
