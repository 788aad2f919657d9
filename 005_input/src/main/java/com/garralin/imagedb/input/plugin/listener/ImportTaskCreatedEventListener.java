/*
 * Turns a newly created import task into a recurring schedule, but only when its scheme uses the
 * image dataset schedule import plugin and the task is not already flagged as automatic. Start
 * time, end time and interval come from the scheme's parameter values on the event. The schedule
 * name comes from the scheme detail reloaded by the task's schema id, and the owner is the current
 * login user. The finished ImgScheduleTask holds the whole ImpTask as JSON plus its id. It is
 * handed to ImageImportScheduleTask, which the running, finished and stopped listeners also call
 * with that task id.
 */
package com.garralin.imagedb.input.plugin.listener;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.imagedb.input.component.ImageImportScheduleTask;
import com.garralin.imagedb.input.entity.ImgScheduleTask;
import com.garralin.imagedb.input.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetTargetParams;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.event.ImportTaskCreatedEvent;
import com.garralin.webstore.input.service.ImpSchemeService;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImportTaskCreatedEventListener implements ApplicationListener<ImportTaskCreatedEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskCreatedEventListener.class);

    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private LoginUserService loginUserService;
    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Override
    public void onApplicationEvent(ImportTaskCreatedEvent event) {
        ImpSchemaDTO impSchema = event.getImpSchema();

        // Events for every other plugin, or with no scheme, are ignored, so this listener only
        // schedules tasks of that one plugin.
        if (impSchema == null || !impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName()))
            return;

        ImpTask impTask = event.getImpTask();
        String settingParamsStr = impTask.getSettingParams();
        // A task whose setting JSON is empty or whitespace only is not scheduled.
        if (StringUtil.isEmptyOrWhiteSpace(settingParamsStr))
            return;

        JSONObject settingParamJson = JSONObject.parseObject(settingParamsStr);

        ImageGeoDatasetSettingParams settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        // autoTask is tested with Boolean.TRUE.equals, so a null or false value lets scheduling go
        // on.
        if (Boolean.TRUE.equals(settingParams.autoTask)) //自动入库的任务不能再创建自动任务
            return;

        settingParamJson.putIfAbsent("autoTask", true);
        ImageGeoDatasetTargetParams targetParams = JSONObject.parseObject(impSchema.getParamValues(), ImageGeoDatasetTargetParams.class);
        //1.获取配置模式信息
        ImpSchemaDTO impSchemaDTO = impSchemeService.getSchemaDetail(impTask.getSchemaId());

        //2.获取当前用户信息
        LoginUserInfo userInfo = loginUserService.getUserInfo(null);

        ImgScheduleTask scheduleTask = new ImgScheduleTask();
        scheduleTask.setName(impSchemaDTO.getName());

        // With no logged-in user the schedule is owned by "admin".
        if (userInfo == null)
            scheduleTask.setUser("admin");
        else
            scheduleTask.setUser(userInfo.getUserName());

        // The whole ImpTask, not just its settings, is stored as the schedule's parameter.
        scheduleTask.setParam(JSONObject.toJSONString(impTask));
        scheduleTask.setStartTime(targetParams.getStartTime());
        scheduleTask.setEndTime(targetParams.getEndTime());
        scheduleTask.setCreateTime(new Date());
        scheduleTask.setInterval(targetParams.interval.longValue());
        scheduleTask.setEnable(ConstantsValue.TRUE_VALUE);
        // A new schedule records its creation moment as its last run, with zero runs so far.
        scheduleTask.setLastPerformTime(new Date());
        scheduleTask.setPerformTimes(0);
        scheduleTask.setImpTaskId(impTask.getId());
        imageImportScheduleTask.createScheduleTask(scheduleTask);
    }
}
