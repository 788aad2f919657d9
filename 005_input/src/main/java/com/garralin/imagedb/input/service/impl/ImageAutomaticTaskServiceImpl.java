/*
 * Turns unattended production requests into import tasks of type "automatic". createImportTask
 * finds every import schema in the requested group, finds a file-storage data source whose URL is
 * a root of the data folder, and creates one task per schema, all sharing one setting JSON.
 * createThematicImportTask finds, for each shp entry, the vector-thematic schema whose
 * sampleScheme equals the entry's scene type. Both paths end in createTask, which adds the current
 * user, the skip-duplicates strategy and a timestamped name, then returns the new task's id and
 * name. Between calls the class keeps no state apart from its injected services.
 */
package com.garralin.imagedb.input.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.imagedb.input.dto.automatic.AutomaticTaskSimpleDTO;
import com.garralin.imagedb.input.dto.automatic.ImageProductAutomaticTaskCreateDTO;
import com.garralin.imagedb.input.dto.automatic.ThematicTaskCreateDTO;
import com.garralin.imagedb.input.plugin.VectorThematicImportPlugin;
import com.garralin.imagedb.input.plugin.VectorThematicSettingParams;
import com.garralin.imagedb.input.plugin.VectorThematicTargetParams;
import com.garralin.imagedb.input.service.ImageAutomaticTaskService;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 无人值守生产入库请求：创建的入库任务类型为automatic，专题任务入库结束后向生产服务反馈入库状态
 */
@Service
public class ImageAutomaticTaskServiceImpl implements ImageAutomaticTaskService {
    private static final String TASK_TYPE = "automatic";

    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private ImpTaskService impTaskService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private LoginUserService loginUserService;

    @Override
    public List<AutomaticTaskSimpleDTO> createImportTask(ImageProductAutomaticTaskCreateDTO taskCreateDTO) {
        // The path is checked before any lookup; a null or empty data path fails here with
        // Spring's IllegalArgumentException.
        Assert.isTrue(StringUtil.isNotEmpty(taskCreateDTO.getDataPath()), "请指定数据文件夹！");
        // A schema with a null group name never matches, and a null group name in the request
        // matches nothing, so the assert below rejects it.
        List<ImpSchemaDTO> schemas = ListUtil.findAll(impSchemeService.listSchemas(),
                s -> s.getGroupName() != null && s.getGroupName().equals(taskCreateDTO.getImportSchemaGroupName()));
        Assert.isTrue(schemas != null && schemas.size() > 0, String.format("入库方案分组【%s】不存在！", taskCreateDTO.getImportSchemaGroupName()));
        // Backslashes become forward slashes so that a Windows-style path such as "D:\data\img"
        // ("D:/data/img") compares with storage URLs normalised the same way below.
        String path = taskCreateDTO.getDataPath().replace("\\", "/");
        List<DataSourceDTO> storages = dataSourceService.listDataSource(Collections.singletonList(DataStoreTypeEnum.FileStorage), null, null);
        // If several storages contain the path, ListUtil.find decides which one is used; storages
        // with a null URL are skipped.
        DataSourceDTO storage = ListUtil.find(storages, s -> s.getUrl() != null && isUnderRoot(path, s.getUrl().replace("\\", "/")));
        Assert.notNull(storage, String.format("数据目录【%s】不在任何存储节点下！", taskCreateDTO.getDataPath()));

        JSONObject settingParams = new JSONObject();
        settingParams.put("serviceId", storage.getKey());
        settingParams.put("srcServiceId", storage.getKey());
        settingParams.put("sourceFolderPath", path);
        // Boolean.TRUE.equals turns a missing flag into false, so a request without isMigrateData
        // does not upload.
        settingParams.put("isUpload", Boolean.TRUE.equals(taskCreateDTO.getIsMigrateData()));
        //1-按需手动触发入库：只创建任务
        boolean startTask = !Integer.valueOf(1).equals(taskCreateDTO.getImportType());
        List<AutomaticTaskSimpleDTO> result = new ArrayList<>();
        for (ImpSchemaDTO schema : schemas) {
            // Every schema gets the same settings string. startTask is false only when importType
            // is exactly 1, so a null or any other type starts each task at once.
            result.add(createTask(schema, path, settingParams.toJSONString(), startTask));
        }
        return result;
    }

    @Override
    public List<AutomaticTaskSimpleDTO> createThematicImportTask(List<ThematicTaskCreateDTO> taskCreateDTO) {
        List<AutomaticTaskSimpleDTO> result = new ArrayList<>();
        // Entries are handled in order. If a later entry fails an assert, createTask has already
        // run for the earlier entries. A null list throws NullPointerException here.
        for (ThematicTaskCreateDTO thematic : taskCreateDTO) {
            Assert.isTrue(StringUtil.isNotEmpty(thematic.getDataPath()), "请指定数据shp路径！");
            // The schema list is fetched again for each entry. A schema matches only when its
            // plugin is VectorThematicImportPlugin, it has non-empty paramValues, and those
            // values, parsed as VectorThematicTargetParams, carry a sampleScheme equal to the
            // entry's scene type.
            ImpSchemaDTO schema = ListUtil.find(impSchemeService.listSchemas(),
                    s -> VectorThematicImportPlugin.class.getName().equals(s.getPlugin().getClassName())
                            && StringUtil.isNotEmpty(s.getParamValues())
                            && thematic.getSceneType() != null
                            && thematic.getSceneType().equals(JSONObject.parseObject(s.getParamValues(), VectorThematicTargetParams.class).sampleScheme));
            Assert.notNull(schema, String.format("解译模型【%s】的专题入库方案不存在！", thematic.getSceneType()));
            VectorThematicSettingParams settingParams = new VectorThematicSettingParams();
            settingParams.shpPath = thematic.getDataPath();
            settingParams.originalShpPath = thematic.getDataPath();
            settingParams.imageryModel = thematic.getSceneType();
            settingParams.productTaskId = thematic.getProductTaskId();
            // Thematic tasks are always started immediately, and their source path is the shp path
            // itself, not a folder.
            result.add(createTask(schema, thematic.getDataPath(), JSONObject.toJSONString(settingParams), true));
        }
        return result;
    }

    /**
     * Checks whether root is the path or a folder above it. Example: with root "/data", the paths
     * "/data" and "/data/a" match but "/database" does not. With root "/data/", "/data/a" matches
     * but "/data" itself does not.
     */
    static boolean isUnderRoot(String path, String root) {
        if (root.endsWith("/")) {
            return path.startsWith(root);
        }
        return path.equals(root) || path.startsWith(root + "/");
    }

    private AutomaticTaskSimpleDTO createTask(ImpSchemaDTO schema, String path, String settingParams, boolean startTask) {
        // The same user name is recorded as the import user in the source params and as the task's
        // creator.
        LoginUserInfo user = loginUserService.getUserInfo(null);
        ImportSourceParams sourceParams = new ImportSourceParams();
        sourceParams.setPath(path);
        // Records that already exist are skipped rather than replaced.
        sourceParams.setDataDuplicateStrategy(DataDuplicateStrategyEnum.Skip.getValue());
        sourceParams.setImportUser(user.getUserName());

        ImpTaskCreateDTO createDTO = new ImpTaskCreateDTO();
        // The name is the schema name, a dash and the creation time to the second in
        // yyyyMMddHHmmss form, so two tasks of one schema created in the same second get equal
        // names.
        createDTO.setName(schema.getName() + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        createDTO.setSchemaId(schema.getId());
        createDTO.setSourceParams(JSONObject.toJSONString(sourceParams));
        createDTO.setSettingParams(settingParams);
        createDTO.setTaskType(TASK_TYPE);
        createDTO.setCreateUser(user.getUserName());
        createDTO.setStartTask(startTask);
        AutomaticTaskSimpleDTO task = new AutomaticTaskSimpleDTO();
        // Only the id returned by impTaskService.createTask, as a string, and the name built above
        // are passed back to the caller.
        task.setImportTaskId(String.valueOf(impTaskService.createTask(createDTO)));
        task.setImportTaskName(createDTO.getName());
        return task;
    }
}
