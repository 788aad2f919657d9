/*
 * Event that announces a change in which file structure models are linked to an image type model.
 * It carries the image type model id together with the full list of linked file model ids.
 */
package com.garralin.imagedb.dataset.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * @ClassName ImgDatumTypeFileModelChangeEvent  影像类型文件模型变更事件
 **/
public class ImgDatumTypeFileModelChangeEvent extends ApplicationEvent {
    /**影像类型模型主键*/
    private final String datumTypeModelId;
    /**影像类型模型关联文件结构模型主键集合*/
    private final List<String> fileModelIds;

    public ImgDatumTypeFileModelChangeEvent(Object source, String datumTypeModelId, List<String> fileModelIds) {
        super(source);
        this.datumTypeModelId = datumTypeModelId;
        // The list is kept by reference and not copied, so later changes made by the publisher
        // stay visible to listeners; final only fixes the reference.
        this.fileModelIds = fileModelIds;
    }

    public String getDatumTypeModelId() {
        return datumTypeModelId;
    }

    public List<String> getFileModelIds() {
        return fileModelIds;
    }
}
