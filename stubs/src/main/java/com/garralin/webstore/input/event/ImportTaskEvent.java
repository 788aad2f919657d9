package com.garralin.webstore.input.event;

import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the platform's common part of import-task events: the task and its schema (the
 * schema may be null). Published synchronously through Spring's ApplicationEventPublisher.
 */
public abstract class ImportTaskEvent extends ApplicationEvent {
    private final ImpSchemaDTO impSchema;
    private final ImpTask impTask;

    protected ImportTaskEvent(Object source, ImpSchemaDTO impSchema, ImpTask impTask) {
        super(source);
        this.impSchema = impSchema;
        this.impTask = impTask;
    }

    public ImpSchemaDTO getImpSchema() {
        return impSchema;
    }

    public ImpTask getImpTask() {
        return impTask;
    }
}
