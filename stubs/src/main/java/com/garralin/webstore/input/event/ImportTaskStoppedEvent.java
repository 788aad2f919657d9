package com.garralin.webstore.input.event;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the platform's event published when a task is asked to stop.
 */
public class ImportTaskStoppedEvent extends ApplicationEvent {
    private final Long taskId;

    public ImportTaskStoppedEvent(Object source, Long taskId) {
        super(source);
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }
}
