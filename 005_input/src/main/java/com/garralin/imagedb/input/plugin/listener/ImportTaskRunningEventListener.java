/*
 * When a task of the image dataset schedule import plugin starts running, this starts its schedule
 * and records who started it; events for other plugins, or with no scheme, are ignored.
 */
package com.garralin.imagedb.input.plugin.listener;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.imagedb.input.component.ImageImportScheduleTask;
import com.garralin.imagedb.input.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.event.ImportTaskRunningEvent;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImportTaskRunningEventListener implements ApplicationListener<ImportTaskRunningEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskRunningEventListener.class);
    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Override
    public void onApplicationEvent(ImportTaskRunningEvent event) {
        ImpSchemaDTO impSchema = event.getImpSchema();

        if (impSchema != null && impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName())) {
            // The user bound to the current thread takes precedence; if the thread has none, the
            // task's creator is passed instead.
            LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
            String userName = event.getImpTask().getCreateUser();
            if (userInfo != null)
                userName = userInfo.getUserName();

            imageImportScheduleTask.beginScheduleTask(event.getImpTask().getId(), userName);
        }
    }
}
