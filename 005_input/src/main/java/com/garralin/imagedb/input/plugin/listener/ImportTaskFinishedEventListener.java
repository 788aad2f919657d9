/*
 * Handles the import-task-finished event for two plugins. For the image dataset schedule import
 * plugin, a task that still has a schedule is set back to Processing in the database and the task
 * cache is disabled, so a finished run of a scheduled task shows as still in progress. For the
 * vector thematic import plugin, automatic tasks report their outcome by posting a JSON callback
 * to a configured product service. The reply is logged as a success only when it carries code 200.
 * Both class-name checks run on every event, and a scheme matches at most one of them.
 */
package com.garralin.imagedb.input.plugin.listener;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.input.component.ImageImportScheduleTask;
import com.garralin.imagedb.input.plugin.ImageDatasetScheduleImportPlugin;
import com.garralin.imagedb.input.plugin.VectorThematicImportPlugin;
import com.garralin.imagedb.input.plugin.VectorThematicSettingParams;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.event.ImportTaskFinishedEvent;
import com.garralin.webstore.input.service.ImpTaskService;

import java.util.HashMap;
import java.util.Map;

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

        if (impSchema != null && impSchema.getPlugin().getClassName().equals(ImageDatasetScheduleImportPlugin.class.getName())) {
            ImpTask impTask = event.getImpTask();
            //是否存在定时任务
            boolean exist = imageImportScheduleTask.hasScheduleTask(impTask.getId());
            // Without a schedule, the task's status is not touched here.
            if (exist) {
                //更新入库状态
                impTask.setStatus(TaskStatusEnum.Processing.getValue());
                taskDao.updateStatus(impTask);
                //清除缓存
                impTaskService.disableCache();
            }
        }
        if (impSchema != null && impSchema.getPlugin().getClassName().equals(VectorThematicImportPlugin.class.getName())) {
            ImpTask impTask = event.getImpTask();
            //仅自动任务反馈入库状态
            if ("automatic".equals(impTask.getTaskType())) {
                // The callback fields are taken from the task's own setting JSON, not from the
                // scheme.
                VectorThematicSettingParams settingParams = JSONObject.parseObject(impTask.getSettingParams(),VectorThematicSettingParams.class);
                JSONObject json=new JSONObject();
                json.put("dataPath",settingParams.originalShpPath);//入库文件
                json.put("SceneType",settingParams.imageryModel);//成像模式
                json.put("productTaskId",settingParams.productTaskId);//工单id
                // Only FinishedSuccessed gives 1; every other status reports 0.
                int storeStatus=impTask.getStatus()==TaskStatusEnum.FinishedSuccessed.getValue()?1:0;
                json.put("ArchivState",storeStatus);//入库状态 1或者0
                String jsonStr = JSONObject.toJSONString(json);
                String url = EnvironmentConfig.getProperty("project.push-image-product-url","http://203.0.113.10:9220/product-admin/");
                if(!url.endsWith("/"))
                    url=url+"/";
                log.info("入库状态反馈URL：{}rs/unattended/storeCallback",url);
                log.info("入库状态反馈参数：{}",jsonStr);
                String result="";
                try{
                    Map<String, String> header = new HashMap<>(0);
                    header.put("Content-Type", "application/json;charset=UTF-8");
                    // The JSON body is posted with a UTF-8 JSON content type and 30000 as the
                    // timeout argument.
                    result = HttpClientUtil.doPostJson(String.format("%srs/unattended/storeCallback",url), jsonStr,header,30000);
                }catch(Exception e){
                    log.error("入库状态反馈失败！", e);
                    // A failed request is logged and ends handling; nothing is retried.
                    return;
                }
                JSONObject resultJson=JSONObject.parseObject(result);
                // Success needs a reply that parses to an object whose integer code is 200; a
                // reply that parses to null, or any other code, is logged as a failure with its
                // msg if there is one.
                if(resultJson!=null && Integer.valueOf(200).equals(resultJson.getInteger("code")))
                    log.info("入库状态反馈成功！");
                else
                    log.error("入库状态反馈失败！{}",resultJson==null?null:resultJson.getString("msg"));
            }
        }

    }
}
