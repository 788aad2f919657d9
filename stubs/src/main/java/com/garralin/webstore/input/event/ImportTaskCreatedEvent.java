package com.garralin.webstore.input.event;

import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;

/**
 * Stand-in for the platform's event published after a task was stored (status Ready).
 */
public class ImportTaskCreatedEvent extends ImportTaskEvent {
    public ImportTaskCreatedEvent(Object source, ImpSchemaDTO impSchema, ImpTask impTask) {
        super(source, impSchema, impTask);
    }
}
