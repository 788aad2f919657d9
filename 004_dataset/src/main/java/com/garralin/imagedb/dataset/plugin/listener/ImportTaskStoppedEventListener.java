/*
 * Stops the schedule for an import task when that task is stopped, passing the task id to
 * ImageImportScheduleTask. Unlike the other listeners it does not check the schema's plugin, so
 * the id of every stopped task is passed on.
 */
package com.garralin.imagedb.dataset.plugin.listener;

import com.garralin.imagedb.dataset.component.ImageImportScheduleTask;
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
        Long impTaskId = event.getTaskId();
        // 停止定时执行
        imageImportScheduleTask.stopScheduleTask(impTaskId);
    }
}
