package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's kinds of data source servers.
 */
public enum DataSourceTypeEnum implements IEnum {
    PostgreSQL("PostgreSQL", 1),
    LocalDisk("本地磁盘", 2),
    OSS("对象存储OSS", 3),
    S3("对象存储S3", 4);

    private final String desc;
    private final int value;

    DataSourceTypeEnum(String desc, int value) {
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

    public static DataSourceTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DataSourceTypeEnum.class, value).orElse(null);
    }
}
