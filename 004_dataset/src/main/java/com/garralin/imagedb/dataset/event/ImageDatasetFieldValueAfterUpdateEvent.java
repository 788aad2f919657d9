/*
 * Spring application event telling listeners that the editable system fields of one image data
 * item changed. It carries the dataId and a map from field name to new value.
 */
package com.garralin.imagedb.dataset.event;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImageDatasetFieldValueAfterUpdateEvent  影像数据系统字段值更新后事件
 **/
public class ImageDatasetFieldValueAfterUpdateEvent extends ApplicationEvent {
    /**影像数据标识*/
    private final String dataId;
    /**更新的系统字段及其值*/
    private final Map<String, Object> sysCanEditData;

    /**
     * The map is kept by reference, so listeners see any later change the publisher makes to it.
     */
    public ImageDatasetFieldValueAfterUpdateEvent(Object source, String dataId, Map<String, Object> sysCanEditData) {
        super(source);
        this.dataId = dataId;
        this.sysCanEditData = sysCanEditData;
    }

    public String getDataId() {
        return dataId;
    }

    public Map<String, Object> getSysCanEditData() {
        return sysCanEditData;
    }
}
