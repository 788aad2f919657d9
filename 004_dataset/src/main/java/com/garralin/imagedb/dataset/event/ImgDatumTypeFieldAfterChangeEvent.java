/*
 * Event raised after the fields of an image type model change. It carries an
 * ImgDatumTypeFieldEditDTO, the same type that saveDatumTypeFields accepts.
 */
package com.garralin.imagedb.dataset.event;

import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeFieldEditDTO;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImgDatumTypeFieldAfterChangeEvent  影像类型字段变更后事件
 **/
public class ImgDatumTypeFieldAfterChangeEvent extends ApplicationEvent {
    /**影像类型字段传输对象*/
    private final ImgDatumTypeFieldEditDTO fieldEditDTO;

    public ImgDatumTypeFieldAfterChangeEvent(Object source, ImgDatumTypeFieldEditDTO fieldEditDTO) {
        super(source);
        // The DTO is stored by reference and not copied, so listeners see its current state rather
        // than a snapshot.
        this.fieldEditDTO = fieldEditDTO;
    }

    public ImgDatumTypeFieldEditDTO getFieldEditDTO() {
        return fieldEditDTO;
    }
}
