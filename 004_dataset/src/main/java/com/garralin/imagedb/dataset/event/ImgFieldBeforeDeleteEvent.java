/*
 * Event carrying the ids of image fields about to be deleted. ImgFieldBeforeDeleteEventListener
 * reads the ids and throws if any of them is still used by an image type model.
 */
package com.garralin.imagedb.dataset.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImgFieldBeforeDeleteEvent  影像字段删除前事件
 **/
public class ImgFieldBeforeDeleteEvent extends ApplicationEvent {

    /**影像字段主键集合*/
    private final List<String> imgFieldIds;

    public ImgFieldBeforeDeleteEvent(Object source, List<String> imgFieldIds) {
        super(source);
        this.imgFieldIds = imgFieldIds;
    }

    public List<String> getImgFieldIds() {
        return imgFieldIds;
    }
}
