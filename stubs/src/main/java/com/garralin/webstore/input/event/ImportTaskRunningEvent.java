package com.garralin.webstore.input.event;

import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;

/**
 * Stand-in for the platform's event published when a task is started, on the starting thread, before it runs.
 */
public class ImportTaskRunningEvent extends ImportTaskEvent {
    public ImportTaskRunningEvent(Object source, ImpSchemaDTO impSchema, ImpTask impTask) {
        super(source, impSchema, impTask);
    }
}
