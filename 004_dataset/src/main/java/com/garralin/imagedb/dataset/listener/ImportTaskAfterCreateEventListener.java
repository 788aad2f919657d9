/*
 * Registers a recurring image import schedule when an import task is created whose schema uses the
 * image dataset schedule import plugin. The listener reads the new task's setting params. Unless
 * autoTask is already true, it copies them with autoTask set to true and builds a task-creation
 * request from the schema detail and the task's source params. It stores that request as JSON in
 * an ImgScheduleTask and hands it to ImageImportScheduleTask. A task created from that stored copy
 * therefore carries autoTask true, and an event for it skips the scheduling branch.
 */
package com.garralin.imagedb.dataset.listener;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.config.user.LoginUserInfoWithDep;
import com.garralin.imagedb.config.user.UserInfoService;
import com.garralin.imagedb.dataset.component.ImageImportScheduleTask;
import com.garralin.imagedb.dataset.entity.ImgScheduleTask;
import com.garralin.imagedb.dataset.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.imagedb.dataset.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.dataset.plugin.ImageGeoDatasetTargetParams;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.event.ImportTaskAfterCreateEvent;
import com.garralin.webstore.input.service.ImpSchemeService;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImportTaskAfterCreateEventListener implements ApplicationListener<ImportTaskAfterCreateEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskAfterCreateEventListener.class);

    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private UserInfoService userInfoService;
    @Resource
    private ImageImportScheduleTask imageImportScheduleTask;

    @Override
    public void onApplicationEvent(ImportTaskAfterCreateEvent event) {
        ImpSchemaDTO impSchema = event.getImpSchema();
        // Only schemas bound to the schedule import plugin are handled; tasks of any other plugin
        // pass through with no effect.
        if (impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName())) {
            ImpTask impTask = event.getImpTask();
            String settingParamsStr = impTask.getSettingParams();
            // Empty or whitespace-only settings leave nothing to copy, so no schedule is created.
            if (StringUtil.isEmptyOrWhiteSpace(settingParamsStr)) {
                return;
            }
            // The settings are parsed twice: the generic object keeps every key so it can be
            // edited and re-serialized, while the typed object is only used to read autoTask.
            JSONObject settingParamJson = JSONObject.parseObject(settingParamsStr);
            ImageGeoDatasetSettingParams settingParams = JSONObject.parseObject(settingParamsStr,ImageGeoDatasetSettingParams.class);
            // Both a missing (null) and a false autoTask lead to scheduling; only an explicit true
            // skips it.
            if (!Boolean.TRUE.equals(settingParams.autoTask)) {
                settingParamJson.put("autoTask", true);
                //新建定时任务
                ImageGeoDatasetTargetParams targetParams = JSONObject.parseObject(impSchema.getParamValues(),
                        ImageGeoDatasetTargetParams.class);
                //获取方案信息，创建任务时传的参数
                ImpSchemaDTO impSchemaDTO = impSchemeService.getSchemaDetail(impTask.getSchemaId());
                ImpTaskCreateDTO createDTO = new ImpTaskCreateDTO();
                createDTO.setName(impSchemaDTO.getName());
                createDTO.setStartTask(true);
                createDTO.setSettingParams(settingParamJson.toJSONString());
                createDTO.setSourceParams(impTask.getSourceParams());
                createDTO.setSchemaId(impTask.getSchemaId());

                // When no user info is returned, both the schedule and the request it carries are
                // attributed to "admin".
                LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
                ImgScheduleTask scheduleTask = new ImgScheduleTask();
                scheduleTask.setName(impSchemaDTO.getName());
                if (userInfo == null) {
                    scheduleTask.setUser("admin");
                    createDTO.setCreateUser("admin");
                } else {
                    scheduleTask.setUser(userInfo.getUserName());
                    createDTO.setCreateUser(userInfo.getUserName());
                }

                // Param holds the whole create request serialized as JSON, including the settings
                // with autoTask forced to true.
                scheduleTask.setParam(JSONObject.toJSONString(createDTO));
                // Start time, end time and interval come from the schema's param values, not from
                // the task's own settings.
                scheduleTask.setStartTime(targetParams.getStartTime());
                scheduleTask.setEndTime(targetParams.getEndTime());
                scheduleTask.setCreateTime(new Date());
                scheduleTask.setInterval(targetParams.interval.longValue());
                scheduleTask.setEnable(ConstantsValue.TRUE_VALUE);//启动
                scheduleTask.setLastPerformTime(new Date());
                scheduleTask.setPerformTimes(1);
                imageImportScheduleTask.addScheduleTask(scheduleTask);
            }
        }
    }
}
