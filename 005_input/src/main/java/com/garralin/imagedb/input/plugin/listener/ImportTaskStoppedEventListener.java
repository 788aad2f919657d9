/*
 * Stops the schedule of an import task when the task is stopped, passing only the task id to
 * ImageImportScheduleTask.
 */
package com.garralin.imagedb.input.plugin.listener;

import com.garralin.imagedb.input.component.ImageImportScheduleTask;
import com.garralin.webstore.input.event.ImportTaskStoppedEvent;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImportTaskStoppedEventListener implements ApplicationListener<ImportTaskStoppedEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskStoppedEventListener.class);
    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Override
    public void onApplicationEvent(ImportTaskStoppedEvent event) {
        // Unlike the other listeners there is no plugin check, so every stop event is forwarded,
        // whatever the task's plugin.
        Long impTaskId = event.getTaskId();
        imageImportScheduleTask.stopScheduleTask(impTaskId);
    }
}
