/*
 * Marks whether an image requirement is still unanswered, code 0, or has been answered, code 1.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ImageRequirementStatusEnum implements IEnum {
    Ready("未回复",0),
    Complete("已回复",1);

    private String description;
    private int value;

    ImageRequirementStatusEnum(String description,int value){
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
     * If IEnum finds no constant for the code, Ready is returned, so an unmatched value reads as
     * unanswered.
     */
    public static ImageRequirementStatusEnum getByValue(Integer value){
        return IEnum.getByValue(ImageRequirementStatusEnum.class,value).orElse(Ready);
    }
}
