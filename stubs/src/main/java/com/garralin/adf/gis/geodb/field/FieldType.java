/*
 * Field types, each with a description and an integer code; getByValue falls back to Unknown when
 * IEnum.getByValue finds no match.
 */
package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's field types; the codes are the ones stored in the field tables.
 */
public enum FieldType implements IEnum {
    Unknown("未知", -1),
    OID("对象标识", 0),
    Short("短整型", 1),
    Int("整型", 2),
    Long("长整型", 3),
    Float("单精度", 4),
    Double("双精度", 5),
    Decimal("数值", 6),
    String("字符串", 7),
    Text("文本", 8),
    DateTime("日期时间", 9),
    Shape("几何", 10);

    private final java.lang.String desc;
    private final int value;

    FieldType(java.lang.String desc, int value) {
        this.desc = desc;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public java.lang.String getDesc() {
        return desc;
    }

    public static FieldType getByValue(Integer value) {
        return IEnum.getByValue(FieldType.class, value).orElse(Unknown);
    }
}
