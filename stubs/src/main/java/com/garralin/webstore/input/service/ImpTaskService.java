package com.garralin.webstore.input.service;

import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDetailDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.entity.ImpTaskData;

import java.util.List;

/**
 * Stand-in for the platform's import task service: creates tasks of a schema, runs them in the
 * background (scan, prepare, import unit by unit, finish) and stops them, publishing
 * ImportTaskCreated/Running/Finished/StoppedEvent.
 */
public interface ImpTaskService {
    /**
     * Stores the task (status Ready), publishes ImportTaskCreatedEvent and starts it when
     * startTask is set; returns its id.
     */
    Long createTask(ImpTaskCreateDTO createDTO);

    /**
     * Sets the task Processing, publishes ImportTaskRunningEvent on this thread, then runs it on a
     * worker thread that carries this thread's current user (or the task's creator).
     */
    void startTask(Long taskId);

    /**
     * Asks a running task to stop (its plug-in's isStopped() becomes true; it ends Stopped), marks a
     * waiting task Stopped, and publishes ImportTaskStoppedEvent.
     */
    void stopTask(Long taskId);

    /**
     * Nothing is cached here.
     */
    void disableCache();

    ImpTask getTask(Long taskId);

    List<ImpTaskData> getTaskData(Long taskId);

    /**
     * The task with its units and their data items (statuses, progress, messages, logs); null when
     * unknown.
     */
    ImpTaskDetailDTO getTaskDetail(Long taskId);

    boolean isRunning(Long taskId);

    /**
     * Waits until the task's current run has ended (its final status stored and
     * ImportTaskFinishedEvent handled); true when it has (or none is running), false on timeout.
     */
    boolean waitForTask(Long taskId, long timeoutMs);
}
