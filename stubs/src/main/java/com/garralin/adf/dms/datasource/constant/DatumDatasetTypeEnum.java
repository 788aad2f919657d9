package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's kinds of datum datasets: over a feature class or a mosaic dataset.
 */
public enum DatumDatasetTypeEnum implements IEnum {
    GeoDatumDataset("矢量基准数据集", 1),
    GeoMosaicDatumDataset("镶嵌基准数据集", 2);

    private final String desc;
    private final int value;

    DatumDatasetTypeEnum(String desc, int value) {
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

    public static DatumDatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatumDatasetTypeEnum.class, value).orElse(null);
    }
}
