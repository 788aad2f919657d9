/*
 * Lists the export actions for images, each with a Chinese label and a code from 0 to 3: index
 * table, snapshot, uncovered boundary and metadata.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ImageExportTypeEnum implements IEnum {

    /**
     * 导出结合表
     */
    ExportImageShp("导出结合表", 0),

    /**
     * 导出快视图
     */
    ExportImageSnapshot("导出快视图", 1),

    /**
     * 导出未覆盖范围
     */
    ExportUnIntersectionBoundary("导出未覆盖范围", 2),

    /**
     * 导出元数据
     */
    ExportExcel("导出元数据", 3),

    ;

    private final String description;
    private final int value;

    ImageExportTypeEnum(String description, int value) {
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
     * An unmatched code falls back to ExportImageShp (code 0), so the caller always receives a
     * constant.
     */
    public static ImageExportTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageExportTypeEnum.class, value).orElse(ExportImageShp);
    }

}
