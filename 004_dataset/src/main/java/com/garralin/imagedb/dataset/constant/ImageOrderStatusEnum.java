/*
 * Lists the six lifecycle states of an image data order, each with an integer code and display
 * text, and getByValue turns a stored code back into a constant.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @Description 影像数据订单状态枚举值
 */
public enum ImageOrderStatusEnum implements IEnum {

    Ready("待审批",0),
    Reject("未通过",1),
    Complete("已完成",2),
    Repeal("已撤销",3),
    DataPreparing("数据准备中",4),
    Fail("订单失败",5);

    private String description;
    private int value;

    ImageOrderStatusEnum(String description, int value) {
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
     * Codes 1 and 2 match ImageOrderApprovalStatusEnum's Reject and Complete, and a code the
     * lookup cannot match, such as 9, falls back to Ready (0), the pending state.
     */
    public static ImageOrderStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageOrderStatusEnum.class,value).orElse(Ready);
    }
}
