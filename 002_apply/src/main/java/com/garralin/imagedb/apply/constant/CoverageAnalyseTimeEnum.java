/*
 * Lists the time groups used by coverage statistics: four quarters, two half-years, the whole
 * year, all, and a total count. Each has a Chinese label and an integer code from 1 to 9.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 数据覆盖率统计时间字典
 */
public enum CoverageAnalyseTimeEnum implements IEnum {
    Quarter1("一季度", 1),
    Quarter2("二季度", 2),
    Quarter3("三季度", 3),
    Quarter4("四季度", 4),
    FirstHalfYear("上半年", 5),
    LatterHalfYear("下半年", 6),
    Year("全年", 7),
    All("全部", 8),
    Count("总数", 9);

    private final String description;

    private final int value;

    CoverageAnalyseTimeEnum(String description, int value) {
        this.description = description;
        this.value = value;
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
     * If IEnum finds no constant for the code, All is returned, so an unmatched code such as 10 is
     * read as the widest group.
     */
    public static CoverageAnalyseTimeEnum getByValue(Integer value) {
        return IEnum.getByValue(CoverageAnalyseTimeEnum.class, value).orElse(All);
    }
}
