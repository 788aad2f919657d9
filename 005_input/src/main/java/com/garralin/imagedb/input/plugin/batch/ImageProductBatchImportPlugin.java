/*
 * Imports product images in batch into mosaic datasets by spreading one configuration over
 * index-aligned arrays of dataset IDs, file model IDs and metadata plugin entries. initialize
 * parses the JSON params, finds the storage node by service ID, requires the source folder to
 * contain the node URL and opens the storage. scanData scans the one folder with each index's file
 * model and raises a unit per index whose code is that index. A data name is kept only under the
 * first unit that yields it. prepareImport(unit) turns the code back into an index, builds
 * single-dataset params, creates the metadata plugin if one is configured and delegates to the
 * parent.
 */
package com.garralin.imagedb.input.plugin.batch;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.ScanFileResultParam;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetTargetParams;
import com.garralin.imagedb.input.plugin.ImageMosaicDatasetImportPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.data.ImportDatum;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each unit is imported with the parent mosaic-dataset flow after per-unit target and setting
 * params have been put in place.
 */
public class ImageProductBatchImportPlugin extends ImageMosaicDatasetImportPlugin {

  /**
   * Entries at the same index across the three target arrays describe one dataset; the unit code
   * carries that index between scan and import.
   */
  protected ImageGeoDatasetBatchTargetParams batchTargetParams;
  protected ImageGeoDatasetBatchSettingParams batchSettingParams;

  @Override
  public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
    this.sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
    deleteRepeatedData = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy())
        == DataDuplicateStrategyEnum.Delete;
    batchSettingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetBatchSettingParams.class);
    batchTargetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetBatchTargetParams.class);
    this.fileStorage = dataSourceManager.getDataSourceDetail(batchSettingParams.serviceId);
    if (fileStorage == null) {
      throw new RuntimeException("获取存储节点失败！");
    }
    // Substring test: with a node URL of /data/store, the folder /data/store/p1 passes and
    // /other/p1 throws.
    if (!batchSettingParams.sourceFolderPath.contains(fileStorage.getUrl())) {
      throw new RuntimeException("数据位置与存储节点不匹配！");
    }
    this.scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());
    this.dataPath = batchSettingParams.sourceFolderPath;
  }

  @Override
  public void scanData() {
    // Shared by all indexes, so a data name already claimed under one dataset is rejected for
    // every later dataset.
    Map<String, String> dataUnitNameMap = new HashMap<>(0);
    //1.遍历数据集配置，获取扫描结果
    for (int i = 0; i < batchTargetParams.datasetIdArray.length; i++) {
      //数据集
      DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(batchTargetParams.datasetIdArray[i]);
      DataPackage dataPackage = fileModelService.getDataPackage(batchTargetParams.fileModelIdArray[i]);
      boolean hasCompact = false;
      // For compact packages the scan runs without uncompressing, and the archive environment is
      // released in the finally block.
      if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
        dataPackage.setUncompress(false);
        hasCompact = true;
      }
      IFileset dataFile = scanFileStorage.getFile(dataPath);
      try {
        //扫描
        ScanResultDTO scanResultDTO = dataPackage.scanFile(dataFile, false);
        // An empty scan or an exception skips this index, so no unit is raised for it.
        if (scanResultDTO.getDataCount() == 0) {
          log.error(String.format("数据组织结构不正确，请检查[%s]。", dataPackage.getName()));
          continue;
        }
      } catch (Exception e) {
        log.error(String.format("数据包[%s]扫描失败。%s", dataPackage.getName(), e.getMessage()), e);
        continue;
      } finally {
        // Runs on every exit from the try, the continue paths included.
        if (hasCompact) {
          dataPackage.getArchiveEnvironment().dispose();
        }
      }
      //添加扫描单元
      ImportUnit importUnit = new ImportUnit();
      // Only the short name is used, so two indexes pointing at the same dataset share a name; the
      // code still tells them apart.
      importUnit.setName(datasetNameInfo.getShortName());
      // Read back with Integer.parseInt in prepareImport(unit).
      importUnit.setCode(i + "");
      importUnit.setPath(dataPath);
      List<IImportData> importDataList = new ArrayList<>();
      List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
      for (ScanFileResultParam resultItem : scanFileResultParams) {
        // Compact packages skip the per-item validity flag.
        if (!hasCompact && !resultItem.getScanResult()) {
          //数据包有效性校验不通过，跳过
          log.error(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
          continue;
        }
        DmFileData fileData = resultItem.getData();
        //同批次数据名称不可重复
        if (dataUnitNameMap.containsKey(fileData.getDataName())) {
          // The second name printed is the unit that first took this data name, taken from the
          // shared map.
          log.error(String.format("指定数据目录下数据包[%s]存在重复，[%s]与[%s]重复。",
              fileData.getDataName(), importUnit.getName(), dataUnitNameMap.get(fileData.getDataName())));
          continue;
        }
        // Reserved only after the validity check, so a rejected item claims no name.
        dataUnitNameMap.put(fileData.getDataName(), importUnit.getName());
        //添加扫描条目
        ImportDatum importDatum = new ImportDatum();
        importDatum.setName(fileData.getDataName());
        importDatum.setPath(resultItem.getMainFilePath());
        importDatum.setDatasetName(datasetNameInfo.getShortName());
        // DisableCircularReferenceDetect writes shared objects in full instead of fastjson $ref
        // references.
        importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));
        importDataList.add(importDatum);
      }
      // Raised even when every item was skipped and the list is empty.
      ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);
      //触发扫描单元事件
      onDataUnitScaned(args);
    }
  }

  @Override
  public ExecuteResult prepareImport() {
    // No batch-wide preparation happens; the work is done per unit.
    ExecuteResult result = new ExecuteResult();
    result.setSuccess(true);
    return result;
  }

  @Override
  public ExecuteResult prepareImport(IImportUnit importUnit) {
    this.targetParams = new ImageGeoDatasetTargetParams();
    // Unit code "1" picks element 1 of each target array; a code outside the arrays' length
    // throws.
    this.targetParams.datasetId = batchTargetParams.datasetIdArray[Integer.parseInt(importUnit.getCode())];
    this.targetParams.fileModelId = batchTargetParams.fileModelIdArray[Integer.parseInt(importUnit.getCode())];
    this.targetParams.metaPluginInfo = batchTargetParams.metaPluginInfoArray[Integer.parseInt(importUnit.getCode())];

    // Only serviceId, the folder, time and imageClassify are copied; satellite, sensor,
    // productTime and cloud stay unset.
    this.settingParams = new ImageGeoDatasetSettingParams();
    this.settingParams.serviceId = batchSettingParams.serviceId;
    this.settingParams.sourceFolderPath = batchSettingParams.sourceFolderPath;
    this.settingParams.time = batchSettingParams.time;
    this.settingParams.imageClassify = batchSettingParams.imageClassify;

    // Sets the inherited hasCompact, not the local used during scanning.
    this.dataPackage = fileModelService.getDataPackage(this.targetParams.fileModelId);
    if (this.dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
      this.dataPackage.setUncompress(false);
      hasCompact = true;
    }

    // With no metadata plugin entry no plugin is created here and imageClassify is left as given.
    if (StringUtil.isNotEmpty(targetParams.metaPluginInfo)) {
      try {
        MetaPluginInfo pluginInfo = targetParams.getImageMetaPluginInfo();
        // A blank class name means the plugin is built from the stored config fetched by
        // configFile; otherwise it is built straight from the entry.
        if (StringUtil.isEmptyOrWhiteSpace(pluginInfo.getPluginClassName())) {
          ImageMetaPluginDTO metaPluginDTO = this.imageMetaPluginService.getDetail(pluginInfo.getConfigFile());
          this.imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(metaPluginDTO);
        } else {
          this.imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(targetParams.getImageMetaPluginInfo());
        }
        // Slashes become underscores, so L1/A becomes L1_A; this happens only when a plugin entry
        // is present.
        settingParams.imageClassify = settingParams.imageClassify.replace("/", "_");
      } catch (Exception e) {
        // Any failure in this block, the replace included, is logged with its cause and rethrown
        // with the message only.
        log.error("元数据入库插件初始化失败！", e);
        throw new RuntimeException("元数据入库插件初始化失败！");
      }

    }
    return super.prepareImport();
  }

  @Override
  public void importFinised(IImportUnit importUnit) {
    super.importFinised(importUnit);
    // Calls the parent's no-arg finish directly, because this class's own no-arg version does
    // nothing.
    super.importFinised();
    //4.关闭资源对象
    if (targetWorkspace != null) {
      // The workspaces are closed after each unit, not once at the end of the batch.
      targetWorkspace.close();
    }
    if (businessSnapshotWorkspace != null) {
      businessSnapshotWorkspace.close();
    }
  }

  /**
   * Empty, so the framework's final call adds no second finish; the parent's finish has already
   * run for each unit.
   */
  @Override
  public void importFinised() {
  }
}
