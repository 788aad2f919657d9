/*
 * Gives the two outcomes of an order approval. Their codes, 1 and 2, are the same as those of
 * Reject and Complete in ImageOrderStatusEnum.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 订单审批状态枚举
 */
public enum ImageOrderApprovalStatusEnum implements IEnum {
    Reject("未通过",1),
    Complete("已完成",2);

    private String description;
    private int value;

    ImageOrderApprovalStatusEnum(String description,int value){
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
     * If IEnum finds no constant for the code, Reject is returned.
     */
    public static ImageOrderApprovalStatusEnum getByValue(Integer value){
        return IEnum.getByValue(ImageOrderApprovalStatusEnum.class,value).orElse(Reject);
    }
}
