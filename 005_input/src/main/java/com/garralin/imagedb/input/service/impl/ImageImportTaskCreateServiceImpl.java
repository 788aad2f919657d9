package com.garralin.imagedb.input.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.input.service.ImageImportTaskCreateService;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 按入库方案创建入库任务：数据目录所在的存储节点作为扫描和存储节点，重复数据跳过
 */
@Service
public class ImageImportTaskCreateServiceImpl implements ImageImportTaskCreateService {

    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private ImpTaskService impTaskService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private LoginUserService loginUserService;

    @Override
    public String createImportTask(String schemaName, String dataPath) {
        Assert.isTrue(StringUtil.isNotEmpty(schemaName), "请指定入库方案！");
        Assert.isTrue(StringUtil.isNotEmpty(dataPath), "请指定数据目录！");
        ImpSchemaDTO schema = impSchemeService.getSchemaByName(schemaName);
        Assert.notNull(schema, String.format("入库方案【%s】不存在！", schemaName));
        String path = dataPath.replace("\\", "/");
        List<DataSourceDTO> storages = dataSourceService.listDataSource(Collections.singletonList(DataStoreTypeEnum.FileStorage), null, null);
        DataSourceDTO storage = ListUtil.find(storages, s -> s.getUrl() != null && ImageAutomaticTaskServiceImpl.isUnderRoot(path, s.getUrl().replace("\\", "/")));
        Assert.notNull(storage, String.format("数据目录【%s】不在任何存储节点下！", dataPath));

        LoginUserInfo user = loginUserService.getUserInfo(null);
        ImportSourceParams sourceParams = new ImportSourceParams();
        sourceParams.setPath(path);
        sourceParams.setDataDuplicateStrategy(DataDuplicateStrategyEnum.Skip.getValue());
        sourceParams.setImportUser(user.getUserName());
        ImageGeoDatasetSettingParams settingParams = new ImageGeoDatasetSettingParams();
        settingParams.serviceId = storage.getKey();
        settingParams.srcServiceId = storage.getKey();
        settingParams.sourceFolderPath = path;

        ImpTaskCreateDTO createDTO = new ImpTaskCreateDTO();
        createDTO.setName(schemaName + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        createDTO.setSchemaId(schema.getId());
        createDTO.setSourceParams(JSONObject.toJSONString(sourceParams));
        createDTO.setSettingParams(JSONObject.toJSONString(settingParams));
        createDTO.setCreateUser(user.getUserName());
        createDTO.setStartTask(true);
        return String.valueOf(impTaskService.createTask(createDTO));
    }
}
