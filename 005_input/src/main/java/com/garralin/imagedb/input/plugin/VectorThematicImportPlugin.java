/*
 * Imports shapefile interpretation results into one target geodatabase dataset and stamps each row
 * with an import time, scene type and sample scheme. It also records one ImgThematic summary per
 * imported file. initialize builds the parameters; scanData turns a directory or a single .shp
 * path into import units raised through onDataUnitScaned; prepareImport opens the shared target
 * workspace; executeImport copies each source layer into that workspace; importFinised refreshes
 * the extent and may publish a service; dispose closes the workspace. State shared across calls
 * (targetWorkspace, importTime, targetRowsDeleted) means prepareImport(IImportUnit) must run
 * before executeImport, or f_importtime is written as null.
 */
package com.garralin.imagedb.input.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.entity.ImgThematic;
import com.garralin.imagedb.dataset.service.ImageThematicImportService;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.data.ImportVector;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.model.EnumVectorFormat;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.plugin.vector.VectorImportPluginBase;
import com.garralin.webstore.input.plugin.vector.VectorImportScan;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 影像解译数据整体入库插件
 */
public class VectorThematicImportPlugin extends VectorImportPluginBase {

    /**
     * Both are parsed from JSON in initialize. After initialize, targetParams is never null
     * because the fallback there creates it.
     */
    private VectorThematicSettingParams settingParams = null;
    private VectorThematicTargetParams targetParams = null;

    /**
     * Opened lazily by prepareImport, reused by every executeImport and by importFinised, and
     * closed only in dispose.
     */
    private IFeatureWorkspace targetWorkspace = null;

    /**
     * executeImport adds these columns to the target when they are missing; the alias strings are
     * the display names given to the new fields.
     */
    private final String FIELD_SCENE_TYPE = "f_scene_type";
    private final String FIELD_SCENE_TYPE_ALIAS = "解译类型";

    private final String FIELD_SAMPLE_SCHEME = "f_sample_scheme";
    private final String FIELD_SAMPLE_SCHEME_ALIAS = "解译模型";

    //入库时间，以导入文件解译的开始时间为标准，不要取每个数据入库时的时间
    private Date importTime = null;

    //删除策略下目标数据只清空一次，避免删除本次已入库的数据
    private boolean targetRowsDeleted = false;

    /**
     * Looked up from the Spring context when the plugin is constructed, so that context must
     * already be running.
     */
    protected ImageThematicImportService imageThematicImportService = SpringContextUtil.getBean(ImageThematicImportService.class);

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        // The base call comes first; the fallback below then writes the setting shp path into the
        // inherited sourceParams.
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        this.targetParams = JSONObject.parseObject(targetParamsStr, VectorThematicTargetParams.class);
        this.settingParams = JSONObject.parseObject(settingParamsStr, VectorThematicSettingParams.class);
        // With no target JSON, the target values come from the setting params, and settingParams
        // must then be non-null. The source path is replaced by shpPath only when a datasetId is
        // given.
        if(this.targetParams == null){
            this.targetParams = new VectorThematicTargetParams();
            if(StringUtil.isNotEmpty(this.settingParams.datasetId)){
                targetParams.datasetId = this.settingParams.datasetId;
                sourceParams.setPath(settingParams.shpPath);
            }
            if(StringUtil.isNotEmpty(this.settingParams.sceneType)){
                targetParams.sceneType = this.settingParams.sceneType;
            }
            if(StringUtil.isNotEmpty(this.settingParams.sampleScheme)){
                targetParams.sampleScheme = this.settingParams.sampleScheme;
            }
        }
    }

    public void scanData() {
        // Every vector built here gets this dataset's short name, which executeImport later uses
        // to open the target layer.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(targetParams.datasetId);
        String dataUnitName = "";
        String path = "";
        List<IImportData> dataList = new ArrayList<>();
        //- [1.1]获取scan路径
        //根据path判断
        if(StringUtil.isNotEmpty(sourceParams.getPath())){
            // The storage is chosen from the path as given, while the lookup uses the full path
            // resolved through UploadPathConfig.
            IFileStorage fileStorage =this.fileStorageService.openFileStorageByFilePath(sourceParams.getPath());
            String sourcePath = UploadPathConfig.getFileFullPath(sourceParams.getPath());
            IFileset fileset = fileStorage.getFile(sourcePath);
            if(fileset == null) {
                throw new RuntimeException(sourcePath + " 路径不存在");
            }
            dataUnitName = FileUtil.getFileNameWithoutExtension(sourceParams.getPath());
            //path为路径
            if(fileset.getIsDirectory()){
                path = sourceParams.getPath();
                //[2]扫描矢量库
                List<EnumVectorFormat> formats = new ArrayList<>();
                formats.add(EnumVectorFormat.SHAPEFILE);
                // Only shapefiles are scanned, and each callback value is a folder path. Every
                // .shp in that folder becomes one vector. For example, folder roads holding a.shp
                // and B.SHP gives unit "roads" with vectors "a" and "B". Locale.ROOT keeps the
                // suffix test independent of the default locale.
                VectorImportScan vectorImportScan = new VectorImportScan(fileset, formats, null);
                vectorImportScan.scan(e -> {
                    String vdUnitName = FileUtil.getFileNameWithoutExtension(e);
                    //文件型shp数据单元
                    ImportUnit unit = new ImportUnit();
                    unit.setName(vdUnitName);
                    unit.setCode(vdUnitName);
                    unit.setPath(e);
                    List<IImportData> list = new ArrayList<>();
                    File dir = new File(e);
                    for(File file : dir.listFiles()){
                        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".shp")) {
                            //文件型shp数据
                            ImportVector vector = new ImportVector();
                            vector.setName(FileUtil.getFileNameWithoutExtension(file.getName()));
                            vector.setDatasetName(nameInfo.getShortName());
                            vector.setPath(file.getAbsolutePath());
                            list.add(vector);
                        }
                    }
                    //扫描到矢量单元
                    ImportScanUnitEventArgs unitArgs = new ImportScanUnitEventArgs(this, unit, list);
                    this.onDataUnitScaned(unitArgs);
                });
                // Each scanned folder has already been emitted as its own unit, so this return
                // skips the single-unit path and its empty check. A directory with no shapefiles
                // therefore throws nothing.
                return;
            }else{
                //文件型shp数据
                ImportVector importVector = new ImportVector();
                importVector.setName(FileUtil.getFileNameWithoutExtension(sourceParams.getPath()));
                importVector.setDatasetName(nameInfo.getShortName());
                importVector.setPath(sourceParams.getPath());
                dataList.add(importVector);
            }
        } else if (StringUtil.isNotEmpty(settingParams.shpPath)) {
            //path为文件类型shp
            dataUnitName = settingParams.imageryModel;
            path = FileUtil.getDirectoryName(settingParams.shpPath);
            //文件型shp数据
            ImportVector importVector = new ImportVector();
            importVector.setName(FileUtil.getFileNameWithoutExtension(settingParams.shpPath));
            importVector.setDatasetName(nameInfo.getShortName());
            importVector.setPath(settingParams.shpPath);
            dataList.add(importVector);
        }

        // Reached with an empty list when neither the source path nor shpPath is set.
        if(dataList.size() == 0) {
            throw new RuntimeException("未扫描到shp数据！");
        }
        ImportUnit importUnit = new ImportUnit();
        importUnit.setName(dataUnitName);
        importUnit.setCode(dataUnitName);
        importUnit.setPath(path);
        //扫描给单元
        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, dataList);
        this.onDataUnitScaned(args);
    }

    @Override
    public ExecuteResult prepareImport() {
        //[0]前置准备
        ExecuteResult result = super.prepareImport();

        //[1]前置准备
        //[1.1]打开目标工作空间
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(targetParams.datasetId);
        // Opened once per plugin instance through the dataset's dsKey; later calls reuse it.
        if(targetWorkspace == null){
            targetWorkspace = this.openTargetWorkspace(nameInfo.getDsKey());
        }
        //[1.3]目标工作空间检查
        if(targetWorkspace == null) {
            //打开目标数据库失败
            result.setSuccess(false);
            result.setErrorMessage("打开目标数据库失败！");
            this.log.error("打开目标数据库失败！");
            return result;
        }

        return result;
    }

    @Override
    public ExecuteResult prepareImport(IImportUnit importUnit) {
        // One timestamp per unit, so every row from every file in the unit gets the same
        // f_importtime.
        this.importTime = new Date();

        return super.prepareImport(importUnit);
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        //[0]前置准备
        ExecuteResultDetail executeResult = super.executeImport(importData);

        //[1]前置准备
        //[1.1]打开源数据
        IFeatureWorkspace srcWorkspace = null;
        try {
            srcWorkspace = this.fileStorageService.openFileLayerWorkspace(importData.getPath());
            IGeoDataset srcDataset = srcWorkspace.openGeoDataset(importData.getName());
            //[1.3]检查源数据
            if(srcDataset == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(String.format("打开数据源图层[%s]失败！",
                    importData.getName()));
                onImportDataLog(executeResult.getErrorMessage());
                return executeResult;
            }

            //[1.4]打开目标图层
            String targetDsName = ((ImportVector)importData).getDatasetName();
            IGeoDataset targetDataset = targetWorkspace.openGeoDataset(targetDsName);
            if(targetDataset == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(String.format("目标图层[%s]打开失败！",
                    targetDsName));
                onImportDataLog(executeResult.getErrorMessage());
                return executeResult;
            }

            if(!(targetDataset instanceof ITable)) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage(String.format("目标图层[%s]类型不支持：%s！",
                    targetDsName, targetDataset.getType()));
                onImportDataLog(executeResult.getErrorMessage());
                return executeResult;
            }

            //[1.5]检查目标字段
            boolean fieldAdded = false;
            // Each of the three fields is checked separately. Only absent ones are added: a
            // DateTime field, then two String fields of length 500.
            if(((ITable)targetDataset).getFields().findFieldIndex("f_importtime") < 0) {
                ((ITable)targetDataset).addField(new Field("f_importtime", "入库时间", FieldType.DateTime));
                fieldAdded = true;
            }

            if(((ITable)targetDataset).getFields().findFieldIndex(FIELD_SCENE_TYPE) < 0) {
                ((ITable)targetDataset).addField(new Field(FIELD_SCENE_TYPE, FIELD_SCENE_TYPE_ALIAS, FieldType.String, 500));
                fieldAdded = true;
            }

            if(((ITable)targetDataset).getFields().findFieldIndex(FIELD_SAMPLE_SCHEME) < 0) {
                ((ITable)targetDataset).addField(new Field(FIELD_SAMPLE_SCHEME, FIELD_SAMPLE_SCHEME_ALIAS, FieldType.String, 500));
                fieldAdded = true;
            }


            // The layer is reopened after schema changes, so the copy below works on a handle
            // opened with the new fields.
            if(fieldAdded){
                targetDataset = targetWorkspace.openGeoDataset(targetDsName);
            }

            //[1.6]重复策略：删除老数据
            if(sourceParams.getDataDuplicateStrategy() == DataDuplicateStrategyEnum.Delete.getValue() && !targetRowsDeleted) {
                deleteRows((ITable)targetDataset, null);
                targetRowsDeleted = true;
            }

            //[2]入库处理
            //[2.1]入库参数
            Map<String, Object> defaultValues = getDefaultValues();
            defaultValues.put("f_importtime",importTime);
            defaultValues.put(FIELD_SCENE_TYPE,targetParams.sceneType);
            defaultValues.put(FIELD_SAMPLE_SCHEME,targetParams.sampleScheme);

            //[2.2]入库执行
            TransferResult transferResult = null;

            // A feature class source is copied into the target cast to a feature class, and a
            // table source copies attributes only. Any other source type leaves transferResult
            // null, so the next line throws and the catch reports failure.
            if(srcDataset.getType() == GeoDatasetType.FeatureClass){
                IFeatureClass srcFc = (IFeatureClass)srcDataset;
                transferResult = this.inputFeatureClass(srcFc, (IFeatureClass)targetDataset, defaultValues);
            }
            else if(srcDataset.getType() == GeoDatasetType.Table){
                ITable srcTable = (ITable)srcDataset;
                transferResult = this.inputTable(srcTable, (ITable)targetDataset, defaultValues);
            }

            executeResult.setTotalCount(transferResult.getTotalCount());
            executeResult.setSuccessCount(transferResult.getSuccessCount());
            executeResult.setFailCount(transferResult.getFailCount());
            executeResult.setSuccess(transferResult.isSuccess());
            executeResult.setErrorMessage(transferResult.getErrorMessage());


            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(targetParams.datasetId);
            String datasetName = nameInfo.getShortName();

            //[2.3]记录解译数据入库信息
            ImgThematic thematic = new ImgThematic();
            thematic.setShpName(FileUtil.getFileNameWithoutExtension(importData.getPath()));
            thematic.setDsKey(nameInfo.getDsKey());
            thematic.setDatasetId(targetParams.datasetId);
            thematic.setDatasetName(datasetName);
            // The count goes through a string and is parsed as an int. For example, 1234 becomes
            // "1234" and then 1234. A value beyond int range throws and ends in the catch.
            thematic.setImportCount(Integer.parseInt(transferResult.getSuccessCount() +""));
            thematic.setSceneType(targetParams.sceneType);
            thematic.setSampleScheme(targetParams.sampleScheme);
            thematic.setTaskId(importData.getId() +"");
            //main-影像库
            thematic.setSchemaName(settingParams.imageryModel);

            // Runs even when the transfer reported failed rows. If this call throws, the item is
            // marked failed although its rows were already copied.
            imageThematicImportService.addThematic(thematic);

        }catch (Exception e) {
            this.log.error("入库失败", e);
            executeResult.setSuccess(false);
            executeResult.setErrorMessage("入库失败:" + e.getMessage());
            onImportDataLog(executeResult.getErrorMessage());
        }finally {
            // Only the per-item source workspace is closed here; the target stays open for the
            // next item.
            if(srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
        return executeResult;
    }

    /**
     * A new map on each call keeps one file's stamp values out of the next file's defaults.
     */
    protected Map<String, Object> getDefaultValues() {
        Map<String, Object> defaultValues = new HashMap<>(0);
        defaultValues.put("productTaskId",this.settingParams.productTaskId);
        return defaultValues;
    }

    /**
     * Returns at once if no target workspace was opened. Only a feature class target gets its
     * extent updated and, when enabled, a published service. Errors are logged and reported to the
     * task log, not rethrown.
     */
    public void importFinised() {
        try {
            if(null == targetWorkspace) {
                return;
            }
            //[1]更新范围、刷新范围
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(targetParams.datasetId);
            String datasetName = nameInfo.getShortName();

            IGeoDataset targetDataset = targetWorkspace.openGeoDataset(datasetName);
            if(targetDataset instanceof IFeatureClass){
                IFeatureClass targetFc = (IFeatureClass)targetDataset;
                updateExtent(targetFc, datasetName);

                //[2]发布服务
                if(Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    publishVectorService(nameInfo.getDsKey(), targetFc);
                }
            }

        }catch (Exception e) {
            this.log.error("入库后操作异常",e);
            onImportTaskLog(e.getMessage());
        }
    }

    /**
     * Closes the shared target workspace, which executeImport leaves open across items.
     */
    public void dispose() {
        if(this.targetWorkspace != null){
            this.targetWorkspace.close();
        }
    }
}
