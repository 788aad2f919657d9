/*
 * When an import task of the scheduled image import plugin starts running, ImageImportScheduleTask
 * is told to begin that task's schedule. The user name passed along is the one bound to the
 * current thread by ThreadLocalUtil; the task's creator is the fallback.
 */
package com.garralin.imagedb.dataset.plugin.listener;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.imagedb.dataset.component.ImageImportScheduleTask;
import com.garralin.imagedb.dataset.plugin.ImageDatasetScheduleImportPlugin;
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
        // A null schema or another plugin's schema leaves the schedule untouched.
        if (impSchema != null)
        {
            if(impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName()))
            {
                LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
                // The creator is only a default and is replaced whenever the thread carries a
                // logged-in user.
                String userName = event.getImpTask().getCreateUser();
                if(userInfo != null)
                {
                    userName = userInfo.getUserName();
                }

                // 设置定时执行
                imageImportScheduleTask.beginScheduleTask(event.getImpTask().getId(), userName);
            }
        }
    }
}
