/*
 * Gives the life cycle states of an image order, coded 0 to 5: awaiting approval, rejected,
 * complete, revoked, preparing data and failed.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 图像订单状态枚举
 */
public enum ImageOrderStatusEnum implements IEnum {

    Ready("待审批",0),
    Reject("未通过",1),
    Complete("已完成",2),

    Repeal("已撤销",3),
    DataPreparing("数据准备中",4),
    Fail("订单失败",5);


    ImageOrderStatusEnum(String description,int value){
        this.description=description;
        this.value=value;

    }

    private String description;

    private int value;

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.description;
    }


    /**
     * If IEnum finds no constant for the code, Ready is returned, so an unmatched value reads as
     * awaiting approval.
     */
    public static ImageOrderStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageOrderStatusEnum.class, value).orElse(Ready);
    }

}
