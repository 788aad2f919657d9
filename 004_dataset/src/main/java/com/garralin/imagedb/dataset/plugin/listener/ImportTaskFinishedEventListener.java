/*
 * When an import task of the scheduled image import plugin finishes, its status is reset to
 * Processing, but only if ImageImportScheduleTask reports a schedule for its id. A scheduled task
 * therefore keeps the Processing status instead of the status set when it finished. Schemas of
 * other plugins and null schemas are ignored.
 */
package com.garralin.imagedb.dataset.plugin.listener;

import com.garralin.imagedb.dataset.component.ImageImportScheduleTask;
import com.garralin.imagedb.dataset.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.event.ImportTaskFinishedEvent;
import com.garralin.webstore.input.service.ImpTaskService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImportTaskFinishedEventListener implements ApplicationListener<ImportTaskFinishedEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskFinishedEventListener.class);

    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Resource
    private ImpTaskService impTaskService;

    @Resource
    private ImpTaskDao taskDao;
    @Override
    public void onApplicationEvent(ImportTaskFinishedEvent event) {
        ImpSchemaDTO impSchema = event.getImpSchema();
        if (impSchema != null)
        {
            if(impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName()))
            {
                ImpTask impTask = event.getImpTask();
                // Tasks without a schedule keep whatever status they finished with.
                if(imageImportScheduleTask.hasScheduleTask(impTask.getId()))
                {
                    impTask.setStatus(TaskStatusEnum.Processing.getValue());
                    // Only the status is written through the DAO. disableCache is called after
                    // that write, so the database already holds Processing when the service cache
                    // is touched.
                    taskDao.updateStatus(impTask);
                    impTaskService.disableCache();
                }
            }
        }
    }
}
