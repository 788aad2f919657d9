/*
 * Maps whether an image requirement has been answered to the codes 0 and 1 with display text, and
 * getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @Description 影像需求回复状态枚举值
 */
public enum ImageRequirementStatusEnum implements IEnum {

    Ready("未回复",0),
    Complete("已回复",1);

    private String description;
    private int value;

    ImageRequirementStatusEnum(String description, int value) {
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
     * A code the lookup cannot match falls back to Ready (0), so an unknown code reads as not yet
     * replied.
     */
    public static ImageRequirementStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageRequirementStatusEnum.class,value).orElse(Ready);
    }
}
