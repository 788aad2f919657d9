/*
 * Lists the ways a filter can take its input: none, a set of values, or dictionary values. Each
 * constant carries a Chinese description and an integer code.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum FilterInputTypeEnum implements IEnum {

    /**
     * 无
     */
    None("无", 0),

    /**
     * 集合值
     */
    List("集合值", 1),

    /**
     * 字典值
     */
    Dictionary("字典值", 2),

    ;

    private final String description;
    private final int value;

    FilterInputTypeEnum(String description, int value) {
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
     * When the lookup finds no constant for the code, this returns None instead of null.
     */
    public static FilterInputTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(FilterInputTypeEnum.class, value).orElse(None);
    }
}
