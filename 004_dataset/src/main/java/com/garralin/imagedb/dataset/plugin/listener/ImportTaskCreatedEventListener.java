/*
 * Turns the creation of an import task that uses ImageDatasetScheduleImportPlugin into a recurring
 * schedule entry held by ImageImportScheduleTask. The task's setting params are copied with
 * autoTask forced to true, and the schema's target params supply the start time, end time and
 * interval. Nothing is scheduled when the schema is null, when the setting params are empty, or
 * when autoTask is already true.
 */
package com.garralin.imagedb.dataset.plugin.listener;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.imagedb.config.user.UserInfoService;
import com.garralin.imagedb.dataset.component.ImageImportScheduleTask;
import com.garralin.imagedb.dataset.entity.ImgScheduleTask;
import com.garralin.imagedb.dataset.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.imagedb.dataset.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.dataset.plugin.ImageGeoDatasetTargetParams;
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
    private UserInfoService userInfoService;

    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Override
    public void onApplicationEvent(ImportTaskCreatedEvent event) {
        ImpSchemaDTO impSchema = event.getImpSchema();
        if (impSchema != null)
        {
            // Only tasks of the scheduled image import plugin are handled; the plugin is matched
            // by comparing class names as strings.
            if(impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName()))
            {
                ImpTask impTask = event.getImpTask();
                String settingParamsStr = impTask.getSettingParams();
                // A task without setting params gets no schedule entry.
                if(StringUtil.isEmptyOrWhiteSpace(settingParamsStr)){
                    return;
                }
                // The params are parsed twice. The untyped JSONObject keeps every key so it can be
                // written out again with autoTask added, while the typed object is only read for
                // autoTask.
                JSONObject settingParamJson = JSONObject.parseObject(settingParamsStr);
                ImageGeoDatasetSettingParams settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
                //判断是否不执行定时任务
                if(!Boolean.TRUE.equals(settingParams.autoTask))
                {
                    // A null or false autoTask sends the task down this branch. Only the JSON copy
                    // gets autoTask true, and a task built from params that already carry autoTask
                    // true skips this branch.
                    settingParamJson.put("autoTask", true);
                    // Start, end and interval come from the schema carried by the event, while the
                    // name comes from a fresh lookup of the schema by the task's schema id.
                    ImageGeoDatasetTargetParams targetParams = JSONObject.parseObject(impSchema.getParamValues(), ImageGeoDatasetTargetParams.class);
                    ImpSchemaDTO impSchemaDTO = impSchemeService.getSchemaDetail(impTask.getSchemaId());
                    LoginUserInfo userInfo = userInfoService.getUserInfo();
                    // 创建时间任务
                    ImgScheduleTask scheduleTask = new ImgScheduleTask();
                    scheduleTask.setName(impSchemaDTO.getName());
                    // Without a logged-in user the schedule is attributed to "admin".
                    if(userInfo == null)
                    {
                        scheduleTask.setUser("admin");
                    }
                    else {
                        scheduleTask.setUser(userInfo.getUserName());
                    }
                    // The whole task is turned into JSON and its settingParams replaced by the
                    // autoTask-marked copy, so the schedule param holds a full task snapshot.
                    JSONObject impTaskJson = (JSONObject) JSONObject.toJSON(impTask);
                    impTaskJson.put("settingParams", settingParamJson.toJSONString());
                    scheduleTask.setParam(impTaskJson.toJSONString());
                    scheduleTask.setStartTime(targetParams.getStartTime());
                    scheduleTask.setEndTime(targetParams.getEndTime());
                    scheduleTask.setCreateTime(new Date());
                    // The interval is unboxed here, so it must be present in the schema's target
                    // params.
                    scheduleTask.setInterval(targetParams.interval.longValue());
                    scheduleTask.setEnable(ConstantsValue.TRUE_VALUE);
                    // The schedule starts enabled, with the last perform time set to creation and
                    // a perform count of zero.
                    scheduleTask.setLastPerformTime(new Date());
                    scheduleTask.setPerformTimes(0);
                    // The other listeners pass this same task id to hasScheduleTask,
                    // beginScheduleTask and stopScheduleTask.
                    scheduleTask.setImpTaskId(impTask.getId());
                    // 创建调度任务
                    imageImportScheduleTask.createScheduleTask(scheduleTask);
                }
            }
        }
    }
}
