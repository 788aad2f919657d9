/*
 * Lists the states of an image export or outbound task, coded 1 to 5, from waiting through running
 * to success, failure or stop. Unlike the other enums here, the label and code fields are public
 * and not final.
 */
package com.garralin.imagedb.apply.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 影像导出、出库任务状态枚举
 */
public enum ImageExportTaskStatusEnum implements IEnum {
    INITIALIZED("待执行",1),
    PROCESSING("执行中",2),
    SUCCESS("执行成功",3),
    FAILED("执行失败",4),
    PAUSED("中止",5);

    public String description;
    public int value;
    ImageExportTaskStatusEnum(String description,int value){
        this.description=description;
        this.value=value;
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
     * If IEnum finds no constant for the code, INITIALIZED is returned, so an unknown code reads
     * as a task still waiting.
     */
    public static ImageExportTaskStatusEnum getByValue(Integer value){
        return IEnum.getByValue(ImageExportTaskStatusEnum.class,value).orElse(INITIALIZED);
    }

}
