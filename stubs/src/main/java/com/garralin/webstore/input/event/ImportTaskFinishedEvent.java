package com.garralin.webstore.input.event;

import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;

/**
 * Stand-in for the platform's event published when a run has ended, after its final status was stored.
 */
public class ImportTaskFinishedEvent extends ImportTaskEvent {
    public ImportTaskFinishedEvent(Object source, ImpSchemaDTO impSchema, ImpTask impTask) {
        super(source, impSchema, impTask);
    }
}
