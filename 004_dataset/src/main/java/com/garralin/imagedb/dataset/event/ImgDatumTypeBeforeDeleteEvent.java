/*
 * Event raised before an image type model is deleted. It carries the id of that model in a final
 * field for listeners to read.
 */
package com.garralin.imagedb.dataset.event;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImgDatumTypeBeforeDeleteEvent  影像类型模型删除前事件
 **/
public class ImgDatumTypeBeforeDeleteEvent extends ApplicationEvent {

    /**影像类型模型主键*/
    private final String datumTypeModelId;

    /**
     * source is the publishing object that ApplicationEvent requires; a null source makes the
     * superclass constructor throw.
     */
    public ImgDatumTypeBeforeDeleteEvent(Object source, String datumTypeModelId) {
        super(source);
        this.datumTypeModelId = datumTypeModelId;
    }

    public String getDatumTypeModelId() {
        return datumTypeModelId;
    }
}
