package com.garralin.webstore.input.constant;

/**
 * Stand-in for the platform's status of import tasks, units and data items (the stored value is
 * {@link #getValue()}).
 */
public enum TaskStatusEnum {
    Ready(0, "待入库"),
    Processing(1, "入库中"),
    FinishedSuccessed(2, "入库成功"),
    FinishedFailed(3, "入库失败"),
    Stopped(4, "已终止");

    private final int value;
    private final String desc;

    TaskStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static TaskStatusEnum getByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (TaskStatusEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
