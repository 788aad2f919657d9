package com.garralin.webstore.input.plugin.model;

/**
 * Stand-in for the platform's handling of data already in the target: skip the new item or
 * delete the old one first.
 */
public enum DataDuplicateStrategyEnum {
    Skip(0, "跳过"),
    Delete(1, "删除原数据");

    private final int value;
    private final String desc;

    DataDuplicateStrategyEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The strategy of a stored value, or null for null or an unknown value.
     */
    public static DataDuplicateStrategyEnum getByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (DataDuplicateStrategyEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
