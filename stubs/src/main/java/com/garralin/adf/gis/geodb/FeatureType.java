package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's feature types (0 point, 1 line, 2 polygon).
 */
public enum FeatureType implements IEnum {
    Unknown("未知", -1),
    Point("点", 0),
    Polyline("线", 1),
    Polygon("面", 2);

    private final String desc;
    private final int value;

    FeatureType(String desc, int value) {
        this.desc = desc;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public static FeatureType getByValue(Integer value) {
        return IEnum.getByValue(FeatureType.class, value).orElse(Unknown);
    }
}
