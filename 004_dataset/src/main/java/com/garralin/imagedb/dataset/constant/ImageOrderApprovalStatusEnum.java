/*
 * Maps the two approval outcomes of an image data order to integer codes with display text, and
 * getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @Description 影像数据订单审批状态枚举值
 */
public enum ImageOrderApprovalStatusEnum implements IEnum {

    Reject("未通过",1),
    Complete("已完成",2);

    private String description;
    private int value;

    ImageOrderApprovalStatusEnum(String description, int value) {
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
     * A code the lookup cannot match, such as 0, yields Reject rather than an empty result, so an
     * unknown code cannot be told apart from a real rejection.
     */
    public static ImageOrderApprovalStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageOrderApprovalStatusEnum.class,value).orElse(Reject);
    }
}
