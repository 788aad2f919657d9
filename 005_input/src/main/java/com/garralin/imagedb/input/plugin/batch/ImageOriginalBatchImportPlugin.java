/*
 * Runs one import across several datasets at once by spreading a single batch configuration over
 * index-aligned arrays. initialize parses the three JSON strings, finds the storage node by
 * service ID, rejects a source folder that does not contain the node URL and opens that storage.
 * scanData scans the same folder with each dataset's file model and raises one import unit per
 * dataset index, carrying the index as the unit code. Later, prepareImport(unit) reads that code
 * to build single-dataset target and setting params before handing off to the parent's import. The
 * framework must call initialize before scanData, and prepareImport(unit) before
 * importFinised(unit).
 */
package com.garralin.imagedb.input.plugin.batch;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.ScanFileResultParam;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetSettingParams;
import com.garralin.imagedb.input.plugin.ImageGeoDatasetTargetParams;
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

public class ImageOriginalBatchImportPlugin extends ImageDatasetImportPlugin {

  /**
   * Position i in datasetIdArray, fileModelIdArray and metaPluginInfoArray describes one dataset,
   * so the three arrays must be aligned and at least as long as datasetIdArray.
   */
  protected ImageGeoDatasetBatchTargetParams batchTargetParams;
  protected ImageGeoDatasetBatchSettingParams batchSettingParams;

  @Override
  public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
    this.sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
    // Only the Delete strategy turns this on; any other strategy value leaves it false.
    deleteRepeatedData = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy())
        == DataDuplicateStrategyEnum.Delete;
    batchSettingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetBatchSettingParams.class);
    batchTargetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetBatchTargetParams.class);
    this.fileStorage = dataSourceManager.getDataSourceDetail(batchSettingParams.serviceId);
    if (fileStorage == null) {
      throw new RuntimeException("获取存储节点失败！");
    }
    // A plain substring test: a node URL of /data/store accepts /data/store/batch1, and the URL
    // may also appear anywhere inside the path.
    if (!batchSettingParams.sourceFolderPath.contains(fileStorage.getUrl())) {
      throw new RuntimeException("数据位置与存储节点不匹配！");
    }
    this.scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());
    this.dataPath = batchSettingParams.sourceFolderPath;
  }

  @Override
  public void scanData() {
    // Maps each data name to the unit that first claimed it, across every dataset in this scan, so
    // a name already taken by an earlier dataset is logged and dropped.
    Map<String, String> dataUnitNameMap = new HashMap<>(0);
    //1.遍历数据集配置，获取扫描结果
    for (int i = 0; i < batchTargetParams.datasetIdArray.length; i++) {
      //数据集
      DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(batchTargetParams.datasetIdArray[i]);
      DataPackage dataPackage = fileModelService.getDataPackage(batchTargetParams.fileModelIdArray[i]);
      boolean hasCompact = false;
      if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
        dataPackage.setUncompress(false);
        hasCompact = true;
      }
      // Every dataset scans the same folder; only the file model differs per index.
      IFileset dataFile = scanFileStorage.getFile(dataPath);
      try {
        //扫描
        ScanResultDTO scanResultDTO = dataPackage.scanFile(dataFile, false);
        // An empty scan or a thrown exception skips this dataset entirely, so no unit is raised
        // for its index.
        if (scanResultDTO.getDataCount() == 0) {
          log.error(String.format("数据组织结构不正确，请检查[%s]。", dataPackage.getName()));
          continue;
        }
      } catch (Exception e) {
        log.error(String.format("数据包[%s]扫描失败。%s", dataPackage.getName(), e.getMessage()), e);
        continue;
      } finally {
        // Runs on the continue paths too, so a compact package's archive environment is disposed
        // whether the scan found data, found none or threw.
        if (hasCompact) {
          dataPackage.getArchiveEnvironment().dispose();
        }
      }
      //添加扫描单元
      ImportUnit importUnit = new ImportUnit();
      // For short name dsA, package pkgX and index 2 this gives dsA_pkgX_2; the index keeps names
      // distinct when two entries share dataset and package.
      importUnit.setName(datasetNameInfo.getShortName() + "_"+dataPackage.getName()+ "_" + i);
      // prepareImport(unit) parses this back with Integer.parseInt to index the target arrays.
      importUnit.setCode(i + "");
      importUnit.setPath(dataPath);
      List<IImportData> importDataList = new ArrayList<>();
      List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
      for (ScanFileResultParam resultItem : scanFileResultParams) {
        // Compact packages skip this check, so each of their items goes on to the name check.
        if (!hasCompact && !resultItem.getScanResult()) {
          //数据包有效性校验不通过，跳过
          log.error(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
          continue;
        }
        DmFileData fileData = resultItem.getData();
        //同批次数据名称不可重复
        if (dataUnitNameMap.containsKey(fileData.getDataName())) {
          log.error(String.format("指定数据目录下数据包[%s]存在重复，[%s]与[%s]重复。",
              fileData.getDataName(), importUnit.getName(), dataUnitNameMap.get(fileData.getDataName())));
          continue;
        }
        // A name is reserved only after its item passes the validity check.
        dataUnitNameMap.put(fileData.getDataName(), importUnit.getName());
        //添加扫描条目
        ImportDatum importDatum = new ImportDatum();
        importDatum.setName(fileData.getDataName());
        importDatum.setPath(resultItem.getMainFilePath());
        importDatum.setDatasetName(datasetNameInfo.getShortName());
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as $ref references.
        importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));
        importDataList.add(importDatum);
      }
      // The unit is raised even when every item was skipped and the list is empty.
      ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);
      //触发扫描单元事件
      onDataUnitScaned(args);
    }
  }

  @Override
  public ExecuteResult prepareImport() {
    // Nothing is prepared for the batch as a whole; the real preparation happens per unit.
    ExecuteResult result = new ExecuteResult();
    result.setSuccess(true);
    return result;
  }

  @Override
  public ExecuteResult prepareImport(IImportUnit importUnit) {
    this.targetParams = new ImageGeoDatasetTargetParams();
    // A unit code of "2" selects element 2 of each of the three target arrays.
    this.targetParams.datasetId = batchTargetParams.datasetIdArray[Integer.parseInt(importUnit.getCode())];
    this.targetParams.fileModelId = batchTargetParams.fileModelIdArray[Integer.parseInt(importUnit.getCode())];
    this.targetParams.metaPluginInfo = batchTargetParams.metaPluginInfoArray[Integer.parseInt(importUnit.getCode())];

    // Reloads the package for this unit's model; hasCompact here is the inherited field, not the
    // local used in scanData.
    this.dataPackage = fileModelService.getDataPackage(this.targetParams.fileModelId);
    if (this.dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
      this.dataPackage.setUncompress(false);
      hasCompact = true;
    }
    // Called only after targetParams and dataPackage hold this unit's values.
    initMetaPlugin();

    // Only serviceId, the folder, satellite, sensor, productTime and cloud are copied; time and
    // imageClassify stay unset.
    this.settingParams = new ImageGeoDatasetSettingParams();
    this.settingParams.serviceId = batchSettingParams.serviceId;
    this.settingParams.sourceFolderPath = batchSettingParams.sourceFolderPath;
    this.settingParams.satellite = batchSettingParams.satellite;
    this.settingParams.sensor = batchSettingParams.sensor;
    this.settingParams.productTime = batchSettingParams.productTime;
    this.settingParams.cloud = batchSettingParams.cloud;
    return super.prepareImport();
  }

  @Override
  public void importFinised(IImportUnit importUnit) {
    super.importFinised(importUnit);
    // This reaches the parent's no-arg finish directly, since this class overrides that method to
    // do nothing.
    super.importFinised();
    //4.关闭资源对象
    if (targetWorkspace != null) {
      targetWorkspace.close();
    }
    if (businessSnapshotWorkspace != null) {
      businessSnapshotWorkspace.close();
    }
  }

  /**
   * Left empty so that the framework's closing call adds no second finish; the parent's finishing
   * runs per unit instead.
   */
  @Override
  public void importFinised() {
  }
}
