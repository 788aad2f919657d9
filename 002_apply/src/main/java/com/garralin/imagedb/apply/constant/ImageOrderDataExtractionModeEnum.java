/*
 * Says whether an order's data is taken offline, code 0, or online, code 1. Each constant carries
 * a Chinese label.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 图像订单-数据提取方式
 */
public enum ImageOrderDataExtractionModeEnum implements IEnum {
    OffLine("线下提取",0),
    OnLine("线上提取",1);

    private String description;
    private int value;

    ImageOrderDataExtractionModeEnum(String description,int value){
        this.description=description;
        this.value=value;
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
     * If IEnum finds no constant for the code, OffLine is returned, so an unmatched value means
     * offline extraction.
     */
    public static ImageOrderDataExtractionModeEnum getByValue(Integer value){
        return IEnum.getByValue(ImageOrderDataExtractionModeEnum.class,value).orElse(OffLine);
    }
}
