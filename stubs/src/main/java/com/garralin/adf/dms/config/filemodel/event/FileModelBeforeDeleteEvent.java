package com.garralin.adf.dms.config.filemodel.event;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the platform's event published, synchronously, before a file-structure model is
 * deleted; a listener that throws stops the delete.
 */
public class FileModelBeforeDeleteEvent extends ApplicationEvent {
    private final Long modelId;

    public FileModelBeforeDeleteEvent(Object source, Long modelId) {
        super(source);
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
