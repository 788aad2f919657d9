package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's dataset kinds; the value is part of every dataset id.
 */
public enum DatasetTypeEnum implements IEnum {
    Table("表", 1),
    FeatureClass("要素类", 2),
    MosaicDataset("镶嵌数据集", 3),
    DatumDataset("基准数据集", 4);

    private final String desc;
    private final int value;

    DatasetTypeEnum(String desc, int value) {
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

    public static DatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatasetTypeEnum.class, value).orElse(null);
    }
}
