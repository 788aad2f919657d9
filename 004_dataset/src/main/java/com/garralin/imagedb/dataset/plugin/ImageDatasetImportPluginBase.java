/*
 * Imports scanned image file packages into a configured image dataset. initialize parses the JSON
 * parameter strings and opens the storage node. scanData scans the source folder and emits one
 * import item per distinct data package. prepareImport opens the target spatial database, the
 * target dataset and the snapshot mosaics, and upgrades their fields. executeImport then handles
 * the items one at a time, and importFinised refreshes extents and publishes render indexes. For
 * each item, the subclass's metadata row is checked for duplicates, a file package record is
 * inserted, the row and snapshot raster are written, and thumbnails are made; failures roll back
 * through deleteMetaData by F_DATAID, and fields such as currentDataId, snapshotFile and
 * businessValues carry state between these steps.
 */
package com.garralin.imagedb.dataset.plugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.ScanErrorMessage;
import com.garralin.adf.dms.config.filemodel.ScanFileResultParam;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginManager;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.util.ImageDatasetRenderUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.data.ImportDatum;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * @description 影像数据集入库插件基类
 */
public abstract class ImageDatasetImportPluginBase extends ImportPluginBase {

    /**
     * 数据源管理服务
     */
    protected DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);
    /**
     * 空间数据库服务
     */
    protected GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    /**
     * 渲染索引服务
     */
    protected RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);
    /**
     * 文件包服务
     */
    protected FileModelService fileModelService = SpringContextUtil.getBean(FileModelService.class);
    /**
     * 基础影像服务
     */
    protected DatumDatabaseService datumDatabaseService = SpringContextUtil.getBean(DatumDatabaseService.class);
    /**
     * 影像文件服务
     */
    protected FileDataService fileDataService = SpringContextUtil.getBean(FileDataService.class);
    /**
     * 数据源统计服务
     */
    protected DataSourceStatisticService dataSourceStatisticService = SpringContextUtil.getBean(DataSourceStatisticService.class);
    /**
     * 拇指图服务
     */
    protected ThumbService thumbService = SpringContextUtil.getBean(ThumbService.class);
    /**
     * 文件存储服务
     */
    protected FileStorageService fileStorageService = SpringContextUtil.getBean(FileStorageService.class);
    /**
     * 影像数据集服务
     */
    protected ImageDatasetService imageDatasetService = SpringContextUtil.getBean(ImageDatasetService.class);

    /**
     * Used only by updateDatasetStructure to add the f_resolution and f_image_type fields to the
     * business snapshot mosaic dataset through the dataset service.
     */
    protected MosaicDatasetService mosaicDatasetService = SpringContextUtil.getBean(MosaicDatasetService.class);

    /**
     * 插件窗体目标参数
     */
    protected ImageGeoDatasetTargetParams targetParams;
    /**
     * 文件包设置参数
     */
    protected ImageGeoDatasetSettingParams settingParams;
    /**
     * 数据包
     */
    protected DataPackage dataPackage = null;
    /**
     * 是否为压缩包
     */
    protected boolean hasCompact = false;
    /**
     * 数据路径
     */
    protected String dataPath = null;
    /**
     * 是否删除重复数据
     */
    protected Boolean deleteRepeatedData;
    /**
     * 影像文件服务
     */
    protected DataSourceDTO fileStorage = null;
    /**
     * 原始影像数据集
     */
    protected DatumDatasetDTO imageDataset = null;
    /**
     * 目标数据库
     */
    protected IFeatureWorkspace targetWorkspace = null;
    /**
     * 目标数据集
     */
    protected IGeoDataset targetGeoDataset = null;

    /**
     * 原始影像快视图镶嵌
     */
    protected IMosaicDataset snapshotMosaicDataset;

    /**
     * 业务快视图数据库
     */
    protected IFeatureWorkspace businessSnapshotWorkspace;

    /**
     * 业务快视图镶嵌
     */
    protected IMosaicDataset businessSnapshotDataset;

    /**
     * 当前数据范围
     */
    protected IGeometry currentDataGeometry;
    /**
     * 当前快视图
     */
    protected String snapshotFile;
    /**
     * 当前数据Id
     */
    protected String currentDataId;

    /**
     * File package of the item being written; set in writeMetaData together with currentDataId so
     * later steps for the same item can read it.
     */
    protected DmFileData currentFileData;

    /**
     * 业务字段值，在写入数据时确定值，并写入业务库中
     */
    protected Map<String, Object> businessValues = new HashMap<>(0);

    /**
     * Opened in initialize from the configured node key; scanData, executeImport and
     * getFilePrePath open their own storage handles through fileStorageService.
     */
    protected IFileStorage scanFileStorage;

    /**
     * Must run before scanData and prepareImport, since it fills sourceParams, the two parameter
     * objects, dataPackage, fileStorage and dataPath that every later step reads. Fails with a
     * RuntimeException when the storage node cannot be found or the source folder does not contain
     * the node URL.
     */
    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
        // True only for the Delete strategy; any other strategy leaves it false, and then a
        // duplicate item is skipped and reported as a success instead of replacing the earlier
        // record.
        deleteRepeatedData = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
        settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        targetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetTargetParams.class);

        // Loads the file model describing how a data package is organised; scanData and
        // executeImport scan files through it, and its id is stored on each file package record.
        dataPackage = fileModelService.getDataPackage(settingParams.fileModelId);
        fileStorage = dataSourceManager.getDataSourceDetail(settingParams.serviceId);

        if (fileStorage == null) {
            throw new RuntimeException("获取存储节点失败！");
        }

        // getFilePrePath and insertFileData later cut URL-length characters from the front of
        // paths, which only gives a node-relative path when the folder path starts with the node
        // URL.
        if (!settingParams.sourceFolderPath.contains(fileStorage.getUrl())) {
            throw new RuntimeException("数据位置与存储节点不匹配！");
        }
        //打开存储节点
        scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());

        // The source folder is both the root that scanData scans and the path of the single import
        // unit it reports.
        dataPath = settingParams.sourceFolderPath;
    }

    @Override
    public IImportData getImportData(Long dataId) {
        // Items are looked up by id in the registry that ImportDatum keeps; executeImport uses the
        // same lookup to recover the stored file data JSON.
        return ImportDatum.getImportData(dataId);
    }

    @Override
    public void scanData() {
        //1、检查目标数据集
        imageDataset = datumDatabaseService.getDatasetDetail(targetParams.datasetId);
        if (imageDataset == null) {
            throw new RuntimeException("打开目标数据集失败！");
        }

        // When the file model's key node is a compact package, archives are scanned without being
        // unpacked and hasCompact is set. executeImport then rescans each archive in detail, so
        // the per-package validity check below is skipped for compact packages.
        if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataPackage.setUncompress(false);
            hasCompact = true;
        }

        //获取文件存储服务
        IFileStorage fileStorage = fileStorageService.openFileStorage(this.fileStorage.getKey());
        //获取数据文件
        IFileset dataFile = fileStorage.getFile(dataPath);

        // The finally block disposes the archive environment even when the scan throws or finds
        // nothing, so archives opened during scanning are released in every case.
        try {
            //扫描文件包
            ScanResultDTO scanResultDTO = dataPackage.scanFile(dataFile, false);
            // Zero recognised packages means the folder does not match the file model, and the
            // scan fails as a whole rather than reporting an empty unit.
            if (scanResultDTO.getDataCount() == 0) {
                throw new RuntimeException("数据组织结构不正确，请检查！");
            }
        } finally {
            if (hasCompact) {
                dataPackage.getArchiveEnvironment().dispose();
            }
        }

        //导入单元

        ImportUnit importUnit = new ImportUnit();
        // Name and code are both the folder's last path element without extension; for example, a
        // folder path ending in batch01 gives batch01 for both. getDefaultValues later upper-cases
        // this code into f_frame.
        importUnit.setName(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setCode(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setPath(dataPath);

        //导入数据
        List<IImportData> importDataList = new ArrayList<>();
        // Each scan result carries the package's main file path, a validity flag and the
        // DmFileData built for it; these are filled by the scanFile call above.
        List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
        for (ScanFileResultParam resultItem : scanFileResultParams) {
            // Invalid ordinary packages are logged against the unit and dropped here; compact
            // packages are kept whatever their flag, because their detailed check runs in
            // executeImport.
            if (!hasCompact && !resultItem.getScanResult()) {
                onImportUnitLog(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
                continue;
            }
            DmFileData fileData = resultItem.getData();

            // Data names must be unique within one scan: the first package with a name is kept and
            // any later one with the same name is logged and skipped. The check is a linear search
            // over the items collected so far.
            if (importDataList.stream().anyMatch(c -> c.getName().equals(fileData.getDataName()))) {
                //重复数据包跳过
                log.error(String.format("指定数据目录下数据包[%s]存在重复。", fileData.getDataName()));
                continue;
            }

            ImportDatum importDatum = new ImportDatum();
            importDatum.setName(fileData.getDataName());
            importDatum.setPath(resultItem.getMainFilePath());
            importDatum.setDatasetName(imageDataset.getName());
            // Circular reference detection is turned off so fastjson writes repeated objects in
            // full instead of as reference placeholders, letting executeImport parse the JSON back
            // into a plain DmFileData.
            importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));
            importDataList.add(importDatum);
        }

        // The event hands the single unit and its item list to the host, which later feeds each
        // item to executeImport.
        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);
        this.onDataUnitScaned(args);
    }

    @Override
    public ExecuteResult prepareImport() {
        try {
            ExecuteResult result = new ExecuteResult();
            String datasetId = targetParams.datasetId;
            this.imageDataset = datumDatabaseService.getDatasetDetail(datasetId);
            if (imageDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开目标数据集失败！");
                return result;
            }
            // The dataset's data source is expected to be a DatumDatabaseDTO; the key of its geo
            // database selects the spatial database whose workspace holds the target tables.
            DatumDatabaseDTO dataSource = (DatumDatabaseDTO) this.imageDataset.getDataSource();
            //打开空间数据库
            DataSourceDTO geoDatabase = geoDatabaseService.getDatabaseDetail(dataSource.getGeoDatabase().getKey());
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(geoDatabase);
            if (targetWorkspace == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开空间数据库失败！");
                return result;
            }

            // The dataset type picks what is opened. An original dataset may be a table, feature
            // class or mosaic. A processed dataset must be a mosaic, and the two sample types must
            // be feature classes. Any other type fails the preparation.
            ImageDatasetTypeEnum datasetType = ImageDatasetTypeEnum.getByValue(imageDataset.getDatumType());
            switch (datasetType) {
                case OriginalImageDataset: {
                    targetGeoDataset = targetWorkspace.openGeoDataset(imageDataset.getName());
                    // The snapshot mosaic, named by imageDatasetService from the dataset name, is
                    // only opened for an original dataset stored as a feature class. For tables
                    // and mosaics it stays null, and writeMetaData, deleteMetaData and
                    // importFinised then skip it.
                    if (targetGeoDataset instanceof IFeatureClass) {
                        //打开快视图镶嵌数据集
                        snapshotMosaicDataset = targetWorkspace.openMosaicDataset(imageDatasetService.getSnapshotDatasetName(imageDataset.getName()));
                        if (snapshotMosaicDataset == null) {
                            result.setSuccess(false);
                            result.setErrorMessage("打开快视图镶嵌数据集失败！");
                            return result;
                        }
                    }
                }
                break;
                case ProcessedImageDataset: {
                    this.targetGeoDataset = targetWorkspace.openMosaicDataset(imageDataset.getName());
                }
                break;
                case ImageSampleImageDataset:
                case TileSampleImageDataset:
                    targetGeoDataset = targetWorkspace.openFeatureClass(imageDataset.getName());
                    break;
                default:
                    result.setSuccess(false);
                    result.setErrorMessage("不支持的影像数据类型：");
                    return result;
            }
            // One null check covers every branch, since each open call above can return null when
            // the named dataset does not exist.
            if (targetGeoDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage(imageDataset.getName() + " 空间数据集打开失败！");
                return result;
            }

            //打开快视图业务镶嵌数据库和数据集
            DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
            this.businessSnapshotWorkspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
            this.businessSnapshotDataset = businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            if (this.businessSnapshotDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开快视图业务镶嵌数据集失败！");
                return result;
            }

            //检查更新库表结构
            this.updateDatasetStructure();

            // Reached only after updateDatasetStructure has ensured the f_flag field and
            // string-typed F_DATAID fields, which writeMetaData and deleteMetaData rely on.
            return result;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new ExecuteResult(ex.getMessage());
        }
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        this.currentImportData = importData;
        ExecuteResultDetail resultDetail = new ExecuteResultDetail();
        // The item is fetched again by id from the registry so the file data JSON stored by
        // scanData is used rather than the host's copy.
        ImportDatum importDatum = ImportDatum.getImportData(this.currentImportData.getId());
        if (importDatum == null || importDatum.getFileData() == null) {
            resultDetail.setSuccess(false);
            resultDetail.setErrorMessage("扫描的文件包为空！");
            resultDetail.setFailCount(1L);
            resultDetail.setSuccessCount(0L);
            resultDetail.setTotalCount(1L);
            return resultDetail;
        }

        // For compact packages this parsed copy is replaced by the result of the detailed rescan
        // below.
        DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);
        IFileset folder = null;
        IFileset keyPath = null;
        DataCompactPackage dataCompactPackage = null;
        //校验文件包
        DatumModelDataObject keyObject = dataPackage.getDataKeyObject();
        // Repeats the compact check from scanData so hasCompact and dataCompactPackage are set for
        // this item; the finally block needs dataCompactPackage to release the archive.
        if (keyObject.getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataCompactPackage = (DataCompactPackage) (Object) keyObject;
            hasCompact = true;
        }
        try {
            if (hasCompact) {
                //非压缩包数据在扫描结果中已检查过
                List<DatumFieldDTO> datumFieldList = imageDataset.getFields();
                // The early duplicate check runs only when the sole identify field is F_DATANAME,
                // since the data name is the only identifying value known before the archive is
                // rescanned and its metadata read.
                List<DatumFieldDTO> identifyFields = ListUtil.findAll(datumFieldList, f -> f.getIdentify());
                if (identifyFields.size() == 0) {
                    throw new RuntimeException("未设置标识字段!");
                }
                if (identifyFields.size() == 1 && identifyFields.get(0).getName().equalsIgnoreCase("F_DATANAME")) {
                    Map<String, Object> metaRow = new HashMap<>();
                    metaRow.putIfAbsent("F_DATANAME", fileData.getDataName());
                    //处理重复数据
                    boolean isRepeated = processRepeatedData(metaRow);
                    // With the Delete strategy, processRepeatedData has already removed the
                    // earlier record and returned true, so the import goes on; otherwise the item
                    // stops here as a successful skip.
                    if (isRepeated && !deleteRepeatedData) {
                        resultDetail.setSuccess(true);
                        onImportDataLog(String.format("【%s】数据重复，已跳过", importDatum.getName()));
                        resultDetail.setFailCount(0L);
                        resultDetail.setSuccessCount(1L);
                        resultDetail.setTotalCount(1L);
                        return resultDetail;
                    }
                }

                //文件存储服务
                IFileStorage fileStorage = fileStorageService.openFileStorage(this.fileStorage.getKey());
                // folder is the package's main path and keyPath the archive file itself; the
                // archive is set as the package's only compact file before the per-package rescan.
                folder = fileStorage.getFile(fileData.getSrcMainPath());
                keyPath = fileStorage.getFile(importDatum.getPath());
                List<IFileset> compactFiles = new ArrayList<>();
                compactFiles.add(keyPath);
                dataPackage.setDataCompactPackageFiles(compactFiles);

                //再次扫描文件并输出详细信息
                ScanFileResultParam resultParam = dataPackage.scanFilesByMainFile(folder, keyPath);
                fileData = resultParam.getData();
                if (!resultParam.getScanResult()) {
                    resultDetail.setSuccess(false);
                    List<ScanErrorMessage> errorMessageList = dataPackage.getScanErrorMessages();
                    // Each scan error is formatted as the data object's name in brackets followed
                    // by its message, and the pieces are joined with commas; two errors give, for
                    // example, "[a]x,[b]y".
                    List<String> messageList = ListUtil.convertAll(errorMessageList, f -> String.format("[%s]%s", f.getDataObj().getName(), f.getErrorInfo()));
                    resultDetail.setErrorMessage(String.format("数据包[%s]有效性检查未通过: %s", fileData.getDataName(), String.join(",", messageList)));
                    onImportDataLog(String.format("数据包[%s]有效性检查未通过: %s", fileData.getDataName(), String.join(",", messageList)));
                    resultDetail.setFailCount(1L);
                    resultDetail.setSuccessCount(0L);
                    resultDetail.setTotalCount(1L);
                    return resultDetail;
                }
            }
            try {
                // putIfAbsent keeps any value the subclass already returned for a key; these
                // defaults only fill gaps. Backslashes in the two paths become forward slashes, so
                // D:\img\a is stored as D:/img/a.
                Map<String, Object> metaRow = getMetaData(fileData);
                metaRow.putIfAbsent("F_SERVERID", this.fileStorage.getKey());
                metaRow.putIfAbsent("F_DATANAME", fileData.getDataName());
                metaRow.putIfAbsent("F_DATASIZE", fileData.getDataAmount());
                metaRow.putIfAbsent("F_DATAUNIT", "B");
                metaRow.putIfAbsent("F_SRCDATAPATH", fileData.getSrcMainPath().replace("\\", "/"));
                metaRow.putIfAbsent("F_LOCATION", this.getFilePrePath(fileData).replace("\\", "/"));
                metaRow.putIfAbsent("F_ISPUBLISH", ConstantsValue.FALSE_VALUE);

                //处理重复数据
                boolean isRepeated = processRepeatedData(metaRow);
                if (isRepeated && !deleteRepeatedData) {
                    resultDetail.setSuccess(true);
                    onImportDataLog(String.format("【%s】数据重复，已跳过", importDatum.getName()));
                    resultDetail.setFailCount(0L);
                    resultDetail.setSuccessCount(1L);
                    resultDetail.setTotalCount(1L);
                    return resultDetail;
                }

                // The file package record is inserted first; its id becomes F_DATAID on every row
                // written for this item, which is what deleteMetaData uses to undo them.
                String dataId = insertFileData(fileData);

                boolean success = true;

                onImportDataLog("开始写入元数据....");

                RefObject<String> errorMsg = new RefObject<>();
                // writeMetaData stores dataId in currentDataId before writing, and on failure
                // everything written under that id is removed again before the failure is
                // reported.
                success = writeMetaData(dataId, metaRow, fileData, errorMsg);
                if (!success) {
                    deleteMetaData(dataId);
                    onImportDataLog("元数据写入失败：" + errorMsg.get());
                    resultDetail.setErrorMessage("元数据写入失败：" + errorMsg.get());
                    resultDetail.setSuccess(false);
                    resultDetail.setFailCount(1L);
                    resultDetail.setSuccessCount(0L);
                    resultDetail.setTotalCount(1L);
                } else {
                    // Thumbnails are taken only after a successful write, because addThumb reads
                    // snapshotFile, which writeMetaData has just set. Thumbnail errors are logged
                    // inside addThumb and do not fail the item.
                    onImportDataLog("元数据写入成功");

                    //采集拇指图
                    this.addThumb(dataId);

                    // An upload that returns false or throws removes the rows by currentDataId,
                    // which equals dataId after writeMetaData, and marks the item as failed.
                    try {
                        //数据上传
                        success = uploadFileData();
                        if (!success) {
                            deleteMetaData(this.currentDataId);
                            onImportDataLog("迁移影像数据失败！");
                            success = false;
                        }
                    } catch (Exception e) {
                        deleteMetaData(this.currentDataId);
                        log.error("迁移影像数据失败！" + e.getMessage(), e);
                        onImportDataLog("迁移影像数据失败！" + e.getMessage());
                        success = false;
                    }

                    // Logged whether or not the upload succeeded; the counts and success flag set
                    // below carry the actual outcome.
                    onImportDataLog("写入数据完成！");
                    resultDetail.setTotalCount(1L);
                    if (success) {
                        resultDetail.setSuccess(true);
                        resultDetail.setFailCount(0L);
                        resultDetail.setSuccessCount(1L);
                    } else {
                        resultDetail.setSuccess(false);
                        resultDetail.setFailCount(1L);
                        resultDetail.setSuccessCount(0L);
                    }
                }
            } catch (Exception e) {
                // Exceptions from getMetaData, duplicate handling, insertFileData and any later
                // step not caught by its own handler end here and fail the item with the exception
                // message.
                log.error(currentImportData.getName() + "入库失败", e);
                onImportDataLog(e.getMessage());
                resultDetail.setSuccess(false);
                resultDetail.setErrorMessage(e.getMessage());
                resultDetail.setFailCount(1L);
                resultDetail.setSuccessCount(0L);
                resultDetail.setTotalCount(1L);
                return resultDetail;
            }
            // Logged for every outcome that leaves the inner try normally, including a failed
            // metadata write.
            onImportDataLog(this.currentImportData.getName() + "入库完成！");
            return resultDetail;
        } finally {
            // The three values are only set together for compact packages; this releases just the
            // files opened for this one archive, not the whole archive environment.
            if (keyPath != null && folder != null && dataCompactPackage != null) {
                dataPackage.getArchiveEnvironment().dispose(keyPath, folder, dataCompactPackage);
            }
        }
    }

    @Override
    public void importFinised(IImportUnit importUnit) {
        // Disposes the whole archive environment once a unit is finished, covering archives still
        // open after the per-item releases.
        if (dataPackage != null) {
            dataPackage.getArchiveEnvironment().dispose();
        }
    }

    @Override
    public void importFinised() {
        if (null == targetWorkspace) {
            return;
        }

        if (this.dataPackage != null) {
            this.dataPackage.getArchiveEnvironment().dispose();
        }

        try {
            // Refreshes the statistics for the imported dataset before any service is published.
            dataSourceStatisticService.datasetStatistic(this.imageDataset.getId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        try {
            //发布服务
            if (targetGeoDataset instanceof IFeatureClass) {
                IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
                targetFc.updateExtent();
                //自动创建索引
                if (Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    //发布矢量服务
                    publishVectorService(targetFc);
                }
                if (this.snapshotMosaicDataset != null) {
                    this.snapshotMosaicDataset.changeExtent(targetFc.getExtent());
                    this.snapshotMosaicDataset.calculateCellSizeRanges();
                    String datasetId = imageDatasetService.getSnapshotDatasetId(this.imageDataset.getGeoDatasetId());
                    //发布快视图镶嵌服务
                    publishMosaicService(datasetId, this.snapshotMosaicDataset.getName(), false);
                }
            } else if (targetGeoDataset instanceof IMosaicDataset) {
                // A mosaic target only gets its extent refreshed unless automatic indexing is
                // requested; then its service is published with a catalog render index.
                IMosaicDataset mosaicDataset = (IMosaicDataset) targetGeoDataset;
                mosaicDataset.updateExtent();
                //自动创建索引
                if (Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    this.onImportUnitLog("开始创建渲染索引！");
                    //发布镶嵌服务
                    publishMosaicService(this.imageDataset.getGeoDatasetId(), this.imageDataset.getName(), true);
                }
            }
        } catch (Exception e) {
            this.log.error("入库后操作异常", e);
            this.onImportUnitLog(e.getMessage());
        }

        try {
            // The business snapshot mosaic is refreshed and republished whenever it is open,
            // independent of the automatic indexing option.
            if (this.businessSnapshotDataset != null) {
                this.businessSnapshotDataset.updateExtent();
                this.businessSnapshotDataset.calculateCellSizeRanges();
                //发布业务快视图服务
                publishBusinessSnapshotService();
            }
        } catch (Exception e) {
            this.log.error("入库后操作异常", e);
            this.onImportUnitLog(e.getMessage());
        }
    }


    @Override
    public void dispose() {
        // Closes both workspaces opened in prepareImport; the target dataset and the snapshot
        // mosaic are opened from targetWorkspace, and the business snapshot mosaic from
        // businessSnapshotWorkspace.
        if (this.targetWorkspace != null) {
            this.targetWorkspace.close();
        }
        if (this.businessSnapshotWorkspace != null) {
            this.businessSnapshotWorkspace.close();
        }
    }

    /**
     * 获取元数据
     *
     * @param fileData
     * @return
     */
    protected abstract Map<String, Object> getMetaData(DmFileData fileData);

    /**
     * 获取快视图文件
     *
     * @param fileData
     * @return
     */
    protected abstract String getSnapshotFile(DmFileData fileData);

    /**
     * 获取处理后的影像文件，仅处理后的影像数据重写，用于后续的mosaicdataset入库
     *
     * @param fileData
     * @return
     */
    protected IRasterDataset getRasterDataset(DmFileData fileData) {
        // The default null makes the ProcessedImageDataset branch of writeMetaData fail with
        // "影像数据打开失败" unless a subclass overrides this.
        return null;
    }

    /**
     * 写入元数据
     *
     * @param dataId
     * @param metaRow
     * @param fileData
     * @param errorMsg
     * @return
     */
    protected boolean writeMetaData(String dataId, Map<String, Object> metaRow, DmFileData fileData, RefObject<String> errorMsg) {
        // Set first so getDefaultValues and the rollback calls in executeImport see this item's id
        // and file data.
        this.currentDataId = dataId;
        this.currentFileData = fileData;
        // businessValues is an instance field shared across items; these three keys are
        // overwritten for each item before the row goes into the business snapshot mosaic.
        businessValues.put("F_DATAID", this.currentDataId);
        businessValues.put("F_DATASIZE", metaRow.get("F_DATASIZE"));
        businessValues.put("F_DATANAME", metaRow.get("F_DATANAME"));
        metaRow.put("F_DATAID", dataId);
        // f_flag is the field that updateDatasetStructure adds when missing, so every written row
        // gets 0 in it.
        metaRow.put("f_flag", 0);

        IRasterDataset snapshotFileRaster = null;
        ISpatialReferenceSystem snapshotSrs = null;
        boolean success = true;
        // Starts empty so later failures can append their messages to it.
        errorMsg.set("");

        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(imageDataset.getDatumType());
        try {
            //获取快视图文件
            snapshotFile = getSnapshotFile(fileData);
            if (StringUtil.isNotEmpty(snapshotFile)) {
                snapshotFileRaster = openRasterDataset(snapshotFile);
                if (snapshotFileRaster == null) {
                    errorMsg.set(errorMsg.get() + snapshotFile + " 打开失败！");
                    return false;
                }
                // currentDataGeometry is projected from this spatial reference, so the footprint
                // is taken to be in the same system as the snapshot raster.
                snapshotSrs = snapshotFileRaster.getRasterInfo().getSpatialReferenceSystem();
            }
            switch (imageDatasetType) {
                case OriginalImageDataset: {
                    // An original dataset stored as a table only gets the attribute row. A feature
                    // class gets a feature with the footprint projected to its system, plus the
                    // snapshot raster in the snapshot mosaic. A mosaic gets the snapshot raster
                    // with the full metadata row.
                    if (targetGeoDataset.getType() == GeoDatasetType.Table) {
                        insertTableRow((ITable) targetGeoDataset, metaRow);
                    } else if (targetGeoDataset.getType() == GeoDatasetType.FeatureClass) {
                        IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
                        //投影为数据集空间参考
                        IGeometry extentGeometry = this.currentDataGeometry;
                        if (this.currentDataGeometry != null) {
                            extentGeometry = this.currentDataGeometry.projectToCopy(snapshotSrs, targetFc.getSpatialReferenceSystem());
                        }
                        insertFeature(targetFc, metaRow, extentGeometry);
                        if (this.snapshotMosaicDataset != null) {
                            //投影为快视图空间参考
                            IGeometry snapshotGeometry = null;
                            if (this.currentDataGeometry != null) {
                                snapshotGeometry = this.currentDataGeometry.projectToCopy(snapshotSrs, this.snapshotMosaicDataset.getSpatialReferenceSystem());
                            }
                            // The snapshot mosaic receives only f_frame, f_importtime and F_DATAID
                            // rather than the metadata row; F_DATAID is enough for deleteMetaData
                            // to find the row.
                            Map<String, Object> defaultValues = getDefaultValues();
                            insertRaster(this.snapshotMosaicDataset, snapshotFileRaster, defaultValues, snapshotGeometry, null);
                        }
                    } else if (targetGeoDataset.getType() == GeoDatasetType.MosaicDataset) {
                        IMosaicDataset mosaicDataset = (IMosaicDataset) targetGeoDataset;
                        IGeometry extentGeometry = this.currentDataGeometry;
                        if (this.currentDataGeometry != null) {
                            extentGeometry = this.currentDataGeometry.projectToCopy(snapshotSrs, mosaicDataset.getSpatialReferenceSystem());
                        }
                        insertRaster((IMosaicDataset) targetGeoDataset, snapshotFileRaster, metaRow, extentGeometry, null);
                    }
                }
                break;
                case ProcessedImageDataset: {
                    // A processed dataset stores the image itself from getRasterDataset. overwrite
                    // false makes insertRaster reject a raster path already in the catalog, and
                    // the raster is closed in the finally block whether or not the insert throws.
                    IRasterDataset sourceRasterDataset = getRasterDataset(fileData);
                    try {
                        if (sourceRasterDataset == null) {
                            errorMsg.set("影像数据打开失败");
                            success = false;
                        } else {
                            insertRaster((IMosaicDataset) this.targetGeoDataset, sourceRasterDataset, metaRow, null, false);
                        }
                    } finally {
                        if (sourceRasterDataset != null) {
                            sourceRasterDataset.closeRaster();
                        }
                    }
                }
                break;
                // The two sample types write nothing in this step, so success stays true and only
                // the business snapshot insert below runs for them.
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("元数据插入失败", e);
            errorMsg.set(e.getMessage());
            success = false;
        }
        // On failure the snapshot raster is closed here. On success it stays open for the business
        // snapshot insert and is closed in that block's finally, so one opened raster serves both
        // inserts.
        if (!success && snapshotFileRaster != null) {
            snapshotFileRaster.closeRaster();
        }

        // The business mosaic gets businessValues rather than the metadata row. An error here
        // appends to errorMsg and returns false, and executeImport then rolls back everything
        // written under this id.
        if (success) {
            try {
                //投影为快视图空间参考
                IGeometry businessSnapshotGeometry = null;
                if (this.currentDataGeometry != null) {
                    businessSnapshotGeometry = this.currentDataGeometry.projectToCopy(snapshotSrs, this.businessSnapshotDataset.getSpatialReferenceSystem());
                }
                insertRaster(this.businessSnapshotDataset, snapshotFileRaster, this.businessValues, businessSnapshotGeometry, null);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorMsg.set(errorMsg.get() + "快视图入库失败！" + e.getMessage());
                onImportDataLog("快视图入库失败！" + e.getMessage());
                return false;
            } finally {
                if (snapshotFileRaster != null) {
                    snapshotFileRaster.closeRaster();
                }
            }
        }
        return success;
    }

    /**
     * 根据元数据创建边界范围
     *
     * @param meta
     * @return
     */
    protected IGeometry createGeometryFromMeta(Map<String, String> meta) {
        // Builds a closed ring lower-left, upper-left, upper-right, lower-right, then lower-left
        // again from eight corner longitude and latitude entries. For example, corners (100,30),
        // (100,31), (101,31), (101,30) give POLYGON((100.0 30.0,100.0 31.0,101.0 31.0,101.0
        // 30.0,100.0 30.0)). A missing or non-numeric entry makes Double.parseDouble throw, which
        // is logged and returns null.
        try {
            double leftTopX = Double.parseDouble(meta.get("图像左上角经度"));
            double leftTopY = Double.parseDouble(meta.get("图像左上角纬度"));
            double rightTopX = Double.parseDouble(meta.get("图像右上角经度"));
            double rightTopY = Double.parseDouble(meta.get("图像右上角纬度"));

            double leftBottomX = Double.parseDouble(meta.get("图像左下角经度"));
            double leftBottomY = Double.parseDouble(meta.get("图像左下角纬度"));
            double rightBottomX = Double.parseDouble(meta.get("图像右下角经度"));
            double rightBottomY = Double.parseDouble(meta.get("图像右下角纬度"));

            IGeometry extentGeometry = GeometryFunc.createGeometry(String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", leftBottomX, leftBottomY,
                    leftTopX, leftTopY, rightTopX, rightTopY, rightBottomX, rightBottomY, leftBottomX, leftBottomY));
            return extentGeometry;
        } catch (Exception e) {
            log.error("元数据创建几何图形失败", e);
            onImportUnitLog(e.getMessage());
            return null;
        }
    }

    /**
     * 处理重复数据
     *
     * @param metaRow
     * @return
     */
    protected Boolean processRepeatedData(Map<String, Object> metaRow) {
        //判断是否已经存在
        List<DatumFieldDTO> datumFieldList = imageDataset.getFields();
        // At least one identify field is required. Each value is found by field name, then by
        // alias, and a missing or empty value throws instead of matching on nothing.
        List<DatumFieldDTO> identifyFields = ListUtil.findAll(datumFieldList, f -> f.getIdentify());
        if (identifyFields.size() == 0) {
            throw new RuntimeException("未设置标识字段!");
        }
        List<String> whereClauses = new ArrayList<>();
        for (DatumFieldDTO item : identifyFields) {
            Object value = getMetaValueByField(metaRow, item);
            if (value == null || value.toString().length() == 0) {
                throw new RuntimeException(String.format("标识字段[%s]的值为空", item.getName()));
            }
            FieldType fieldType = FieldType.getByValue(item.getFieldType());
            String valueString = String.format("'%s'", value.toString());
            // Numeric field types are written unquoted through toNumericLiteral; all other types
            // are quoted with embedded quotes doubled. For example, F_DATANAME a'b and an Int
            // field F_ROW of 7 give F_DATANAME = 'a''b' And F_ROW = 7.
            switch (fieldType) {
                case OID:
                case Decimal:
                case Double:
                case Short:
                case Int:
                case Long:
                case Float:
                    valueString = toNumericLiteral(value, item.getName());
                    break;
                default:
                    valueString = String.format("'%s'", value.toString().replace("'", "''"));
                    break;
            }
            whereClauses.add(String.format("%s = %s", item.getName(), valueString));
        }
        String whereClause = String.join(" And ", whereClauses);
        String tableName = this.imageDataset.getName();
        // For a mosaic the rows live in its catalog table, so the query targets the catalog
        // instead of the dataset name.
        if (this.targetGeoDataset instanceof IMosaicDataset)
            tableName = ((IMosaicDataset) this.targetGeoDataset).getCatalog().getName();

        String sql = String.format("select %s as id from %s where %s",
                "F_DATAID",
                tableName,
                whereClause);
        Map<String, Object> queryResult = targetWorkspace.queryOne(sql);
        // With the Delete strategy, the earlier record found is removed through deleteMetaData
        // using its F_DATAID, and true is returned. Otherwise the method only reports whether a
        // matching row exists.
        if (queryResult != null && deleteRepeatedData) {
            deleteMetaData(queryResult.get("id").toString());
            onImportDataLog(String.format("与【%s】数据重复，已删除重复数据", queryResult.get("id").toString()));
            return true;
        }
        return queryResult != null && queryResult.size() > 0;
    }

    private String toNumericLiteral(Object value, String fieldName) {
        // BigDecimal checks the value and prints it without an exponent, so " 1E+3 " becomes 1000
        // and 12.50 stays 12.50; a non-numeric value throws with the field name.
        try {
            return new BigDecimal(value.toString().trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new RuntimeException(String.format("标识字段[%s]的值不是有效数值", fieldName));
        }
    }

    /**
     * 数据上传
     *
     * @return
     */
    protected boolean uploadFileData() {
        // The default performs no upload and reports success; subclasses that move files override
        // this, and executeImport rolls back when it returns false or throws.
        return true;
    }

    /**
     * 删除已入库的元数据
     *
     * @param dataId
     */
    protected void deleteMetaData(String dataId) {
        // Removes an item in the following order: the file package record, then the target rows,
        // then the snapshot mosaic rows, then the business mosaic rows, all matched by F_DATAID.
        // Any exception stops the remaining deletes and is logged instead of thrown.
        try {
            //删除文件包数据
            this.fileDataService.deleteFileData(dataId);
            //从数据库中删除已写入的数据
            String tableName = this.targetGeoDataset.getName();
            if (this.targetGeoDataset instanceof IMosaicDataset)
                tableName = ((IMosaicDataset) this.targetGeoDataset).getCatalog().getName();
            String sql = String.format("delete from %s where %s = '%s'", tableName, "F_DATAID", dataId);
            this.targetWorkspace.excuteSql(sql);

            if (this.snapshotMosaicDataset != null) {
                //数据库中删除快视图入库数据
                sql = String.format("delete from %s where %s = '%s'", this.snapshotMosaicDataset.getCatalog().getName(), "F_DATAID", dataId);
                this.targetWorkspace.excuteSql(sql);
            }

            //删除业务镶嵌入库数据
            this.businessSnapshotWorkspace.excuteSql(String.format("delete from %s where %s = '%s'", businessSnapshotDataset.getCatalog().getName(), "F_DATAID", dataId));
        } catch (Exception e) {
            log.error("删除影像数据异常", e);
            onImportDataLog("删除影像数据异常！" + e.getMessage());
        }
    }

    /**
     * 写入文件包数据
     *
     * @param fileData
     * @return 文件包编号
     */
    protected String insertFileData(DmFileData fileData) {
        // Builds the file package record for one item. The stored main path is node-relative with
        // forward slashes, while the source main path keeps the full location.
        FileDataCreateDTO createDTO = new FileDataCreateDTO();
        createDTO.setDataName(fileData.getDataName());
        createDTO.setDatatype(fileData.getDatatype());
        createDTO.setDatumDatasetId(imageDataset.getId());
        createDTO.setServerId(fileStorage.getKey());
        createDTO.setRegisterUser(this.sourceParams.getImportUser());
        createDTO.setDataAmount(fileData.getDataAmount());
        createDTO.setFileModelId(dataPackage.getId());
        createDTO.setRealPkgName(fileData.getRealPkgName());
        createDTO.setMainPath(this.getFilePrePath(fileData).replace("\\", "/"));
        createDTO.setIsOnServer(true);
        createDTO.setSrcMainPath(fileData.getSrcMainPath().replace("\\", "/"));
        //处理文件列表
        for (FileDataUnit unit : fileData.getFiles()) {
            //去除存储节点起始文件
            String serviceAddress = this.fileStorage.getUrl();
            // Each file location has the node URL's length cut from its front, changing the units
            // in fileData itself. For example, with URL /mnt/store the location /mnt/store/a/b.tif
            // becomes /a/b.tif.
            String fileLocation = unit.getFileLocation().substring(serviceAddress.length());
            unit.setFileLocation(fileLocation);
        }
        createDTO.setFiles(fileData.getFiles());
        //插入文件包数据
        String dataId = fileDataService.addFileData(createDTO);
        return dataId;
    }

    /**
     * 插入表数据
     *
     * @param targetTable
     * @param metaRow
     */
    protected void insertTableRow(ITable targetTable, Map<String, Object> metaRow) {
        //创建游标
        ICursor insertCursor = null;
        // Only metaRow keys that match a table field are written, so the row map may carry extra
        // keys. The cursor is released in finally even when the insert throws or reports failure.
        try {
            insertCursor = targetTable.insertRow();
            IRow trgBuffer = targetTable.createRow();

            int index = -1;
            for (String fieldName : metaRow.keySet()) {
                // 获取字段的index
                index = targetTable.getFields().findFieldIndex(fieldName);
                //找不到字段,则跳过字段赋值
                if (index >= 0)
                    trgBuffer.setValue(index, metaRow.get(fieldName));
            }
            //游标插入数据
            boolean success = insertCursor.insertRow(trgBuffer);
            if (!success) {
                throw new RuntimeException("数据写入失败！");
            }
        } finally {
            if (insertCursor != null) {
                insertCursor.release();
            }
        }
    }

    /**
     * 插入矢量数据集要素
     *
     * @param targetFc
     * @param metaRow
     * @param geometry
     */
    protected void insertFeature(IFeatureClass targetFc, Map<String, Object> metaRow, IGeometry geometry) {
        //创建游标
        IFeatureCursor curInsert = null;
        try {
            // A null geometry leaves the feature without a shape. Keys whose field lookup returns
            // null are skipped, and a false result from the cursor becomes an exception.
            curInsert = targetFc.insertFeature();
            IFeature trgBuffer = targetFc.createFeature();
            //设置图形
            if (geometry != null)
                trgBuffer.setGeometry(geometry);

            int index = -1;
            for (String fieldName : metaRow.keySet()) {
                // 获取字段的index
                index = targetFc.getFields().findFieldIndex(fieldName);
                IField fld = targetFc.getFields().getField(index);
                //找不到字段,则跳过字段赋值
                if (fld != null)
                    trgBuffer.setValue(index, metaRow.get(fieldName));
            }
            //游标插入数据
            boolean success = curInsert.insertFeature(trgBuffer);
            if (!success) {
                throw new RuntimeException("数据写入失败！");
            }
        } finally {
            if (curInsert != null) {
                curInsert.release();
            }
        }
    }

    /**
     * 写入单个栅格
     *
     * @param mosaicDataset
     * @param sourceRasterDataset
     * @param metaRow
     * @param extentGeometry
     */
    protected void insertRaster(IMosaicDataset mosaicDataset, IRasterDataset sourceRasterDataset, Map<String, Object> metaRow, IGeometry extentGeometry, Boolean overwrite) {
        // A null raster gives an empty path. Only an explicit Boolean.FALSE triggers the duplicate
        // check, which compares the raster path against urihash in the catalog with quotes
        // doubled; null or TRUE skip it and are passed unchanged to addRaster.
        String srcRasterPath = sourceRasterDataset == null ? "" : sourceRasterDataset.getRasterInfo().getRasterPath();
        if (Boolean.FALSE.equals(overwrite)) {
            IFeatureClass pFeatureClass = mosaicDataset.getCatalog();
            String whereClause = "urihash = '" + srcRasterPath.replace("'", "''") + "'";
            IQueryFilter filterProp = new QueryFilter();
            filterProp.setWhereClause(whereClause);
            if (pFeatureClass.featureCount(filterProp) > 0)
                throw new RuntimeException("存在重复影像：" + srcRasterPath);
        }

        int resultOID = mosaicDataset.addRaster(sourceRasterDataset, extentGeometry, metaRow, overwrite);
        // addRaster reports failure with a negative object id, which is turned into an exception
        // here.
        if (resultOID < 0)
            throw new RuntimeException("写入栅格数据失败！");
    }

    /**
     * 打开栅格
     *
     * @param rasterFileFullName
     * @return
     */
    protected IRasterDataset openRasterDataset(String rasterFileFullName) {
        try {
            // The raster workspace is opened on the file's folder and the raster on its full name.
            // Any open error is logged and gives null, which callers treat as an open failure.
            String rasterFolder = FileUtil.getDirectoryName(rasterFileFullName);
            //打开栅格数据集
            RasterFileWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFolder);
            IRasterDataset rasterDataset = rasterWorkspace.openRasterDataset(rasterFileFullName);
            if (rasterDataset == null) {
                return null;
            }
            return rasterDataset;
        } catch (Exception e) {
            log.error(rasterFileFullName + "打开失败！", e);
            return null;
        }
    }

    /**
     * 获取相对路径地址
     *
     * @param catalogData
     * @return
     */
    protected String getFilePrePath(DmFileData catalogData) {
        // When the package includes its root folder, the parent of the main path is used, opened
        // through the package's own server id. Otherwise the main path is used directly, and in
        // both cases the node URL's length is cut from the front. With URL /mnt/store and main
        // path /mnt/store/batch/pkg1, this gives /batch or /batch/pkg1.
        String serviceAddress = this.fileStorage.getUrl();
        if (catalogData.getContainsRootFolder() != null && catalogData.getContainsRootFolder().equals(ConstantsValue.TRUE_VALUE.longValue())) {
            IFileStorage fileStorage = fileStorageService.openFileStorage(catalogData.getServerId());
            IFileset fileset = fileStorage.getFile(catalogData.getSrcMainPath());
            return fileset.getParentFile().getFullPath().substring(serviceAddress.length());
        } else {
            return catalogData.getSrcMainPath().substring(serviceAddress.length());
        }
    }

    /**
     * 获取元数据字段值
     *
     * @param metaRow
     * @param fieldDTO
     * @return
     */
    protected Object getMetaValueByField(Map<String, Object> metaRow, DatumFieldDTO fieldDTO) {
        // The field name wins over the alias. A key present but mapped to null returns null from
        // the first branch without trying the alias, and processRepeatedData then rejects it as
        // empty.
        if (metaRow.containsKey(fieldDTO.getName())) {
            return metaRow.get(fieldDTO.getName());
        }
        if (metaRow.containsKey(fieldDTO.getAliasName())) {
            return metaRow.get(fieldDTO.getAliasName());
        }
        return null;
    }

    /**
     * 获取理论值，栅格数据集默认填充值
     *
     * @return
     */
    protected Map<String, Object> getDefaultValues() {
        Map<String, Object> defaultValues = new HashMap<>();
        // Needs currentImportUnit set by the host. The frame is the unit code in upper case, for
        // example BATCH01 for a unit coded batch01, and the import time is the current moment.
        defaultValues.put("f_frame", this.currentImportUnit.getCode().toUpperCase());
        defaultValues.put("f_importtime", new Date());
        defaultValues.put("F_DATAID", this.currentDataId);
        return defaultValues;
    }

    /**
     * 获取业务字段值，卫星编号、传感器、影像采集日期、云量、分辨率
     *
     * @param meta
     * @return
     */
    protected Map<String, Object> getBusinessValues(Map<String, String> meta) {
        // For each business field, takes the first key present in a fixed priority order, falls
        // back to the setting parameters, and writes the chosen value back into meta as text, so
        // meta and the returned map agree. For example, meta with f_sensor PMS and no 传感器标识 key
        // gives PMS for both.
        Map<String, Object> values = new HashMap<>();
        if (meta.containsKey("卫星标识")) {
            values.put("f_satellite", meta.get("卫星标识"));
        } else if (meta.containsKey("f_satellite")) {
            values.put("f_satellite", meta.get("f_satellite"));
        } else if (meta.containsKey("卫星名称")) {
            values.put("f_satellite", meta.get("卫星名称"));
        } else {
            values.put("f_satellite", this.settingParams.satellite);
        }
        meta.put("f_satellite", values.get("f_satellite") == null ? "" : values.get("f_satellite").toString());
        if (meta.containsKey("传感器标识")) {
            values.put("f_sensor", meta.get("传感器标识"));
        } else if (meta.containsKey("f_sensor")) {
            values.put("f_sensor", meta.get("f_sensor"));
        } else if (meta.containsKey("传感器")) {
            values.put("f_sensor", meta.get("传感器"));
        } else {
            values.put("f_sensor", this.settingParams.sensor);
        }
        meta.put("f_sensor", values.get("f_sensor") == null ? "" : values.get("f_sensor").toString());
        if (meta.containsKey("影像获取日期")) {
            values.put("f_product_time", ImageDateUtil.parse(meta.get("影像获取日期")));
        } else if (meta.containsKey("f_product_time")) {
            values.put("f_product_time", ImageDateUtil.parse(meta.get("f_product_time")));
        } else if (meta.containsKey("影像采集时间")) {
            values.put("f_product_time", ImageDateUtil.parse(meta.get("影像采集时间")));
        } else if (!StringUtil.isEmptyOrWhiteSpace(this.settingParams.productTime)) {
            values.put("f_product_time", ImageDateUtil.parse(this.settingParams.productTime));
        }
        // The time is written back only when a non-null value was parsed; it is cast to Date and
        // formatted as yyyy-MM-dd HH:mm:ss.
        if (values.containsKey("f_product_time") && values.get("f_product_time") != null && !StringUtil.isEmptyOrWhiteSpace(values.get("f_product_time").toString())) {
            Date time = (Date) values.get("f_product_time");
            meta.put("f_product_time", ImageDateUtil.format(time, "yyyy-MM-dd HH:mm:ss"));
        }
        // Cloud falls back to the configured value, then to 0, and meta gets "0" when the chosen
        // value is null.
        if (meta.containsKey("云量")) {
            values.put("f_cloud", meta.get("云量"));
        } else if (meta.containsKey("f_cloud")) {
            values.put("f_cloud", meta.get("f_cloud"));
        } else if (meta.containsKey("云量")) {
            values.put("f_cloud", meta.get("云量"));
        } else if (this.settingParams.cloud != null) {
            values.put("f_cloud", this.settingParams.cloud);
        } else {
            values.put("f_cloud", 0);
        }
        meta.put("f_cloud", values.get("f_cloud") == null ? "0" : values.get("f_cloud").toString());
        // Resolution has no configured fallback, so the key is absent from the result when neither
        // metadata key exists.
        if (meta.containsKey("f_resolution")) {
            values.put("f_resolution", meta.get("f_resolution"));
        } else if (meta.containsKey("分辨率")) {
            values.put("f_resolution", meta.get("分辨率"));
        }
        values.put("f_image_dataset_id", targetParams.datasetId);
        Date importTime = new Date();
        values.put("f_import_time", importTime);
        meta.put("f_import_time", ImageDateUtil.format(importTime, "yyyy-MM-dd HH:mm:ss"));
        // The user comes from the current thread's login, with admin used when no user is bound to
        // the thread.
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        if (userInfo != null)
            values.put("f_import_user", userInfo.getUserName());
        else
            values.put("f_import_user", "admin");
        meta.put("f_import_user", values.get("f_import_user").toString());
        //影像ID
        values.put("F_DATAID", this.currentDataId);
        //影像类型
        values.put("f_image_type", 11);
        return values;
    }

    /**
     * 发布矢量服务
     *
     * @param targetFc
     */
    protected DatasetRenderDTO publishVectorService(IFeatureClass targetFc) {
        try {
            // The service name is the pinyin of the dataset name cut to 60 characters. An existing
            // render index for the dataset supplies its own name instead, so publishing again
            // keeps the same service name. Errors are logged to the unit and give null.
            String serviceName = PinyinUtil.convertToPinYin(imageDataset.getName());
            if (serviceName.length() > 60)
                serviceName = serviceName.substring(0, 60);
            this.onImportUnitLog("开始创建渲染索引：" + serviceName);
            VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(this.imageDataset.getGeoDatasetId());
            //检查存在的渲染索引
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());
            if (render != null) {
                serviceCreateDTO.setServiceName(render.getServiceName());
            }
            //获取矢量服务默认渲染
            String styleJsonStr = ImageDatasetRenderUtil.getImageDatasetVTileRender(serviceCreateDTO.getServiceName(), targetFc.getFeatureType().getValue());
            serviceCreateDTO.setStyleJson(styleJsonStr);
            DatasetRenderDTO renderDTO = renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            this.onImportUnitLog(this.imageDataset.getName() + "矢量渲染索引创建成功");
            return renderDTO;
        } catch (Exception ex) {
            this.log.error(this.imageDataset.getName() + "矢量服务发布失败", ex);
            this.onImportUnitLog(this.imageDataset.getName() + "矢量渲染索引创建失败，" + ex.getMessage());
        }
        return null;
    }

    /**
     * 发布栅格服务
     *
     * @param geoDatasetId
     * @param datasetName
     */
    protected void publishMosaicService(String geoDatasetId, String datasetName, boolean withCatalogRenderIndex) {
        try {
            // Follows the naming rules of publishVectorService; a catalog polygon style is only
            // built and passed when a catalog render index is requested. Errors are logged and not
            // thrown.
            String serviceName = PinyinUtil.convertToPinYin(datasetName);
            if (serviceName.length() > 60)
                serviceName = serviceName.substring(0, 60);

            IMEServiceCreateDTO serviceCreateDTO = new IMEServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(geoDatasetId);
            //检查存在的渲染索引
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());
            if (render != null) {
                serviceCreateDTO.setServiceName(render.getServiceName());
            }
            String styleJsonStr = null;
            //需要目录渲染索引时设置目录样式
            if (withCatalogRenderIndex) {
                //获取栅格服务默认渲染
                styleJsonStr = ImageDatasetRenderUtil.getSnapshotVTileRender(serviceCreateDTO.getServiceName(), FeatureType.Polygon.getValue());
                serviceCreateDTO.setCatalogStyleJson(styleJsonStr);
            }

            renderIndexService.createRasterRenderIndex(serviceCreateDTO, withCatalogRenderIndex);
        } catch (Exception e) {
            this.log.error(datasetName + "快视图栅格服务发布失败", e);
            this.onImportUnitLog(datasetName + "快视图栅格渲染索引创建失败，" + e.getMessage());
        }
    }

    /**
     * 发布业务快视图服务
     */
    protected void publishBusinessSnapshotService() {
        try {
            // Names the service after the business snapshot dataset unless a render index already
            // exists for it. It always requests a catalog render index with a polygon style, and
            // errors are only written to the log, not to the unit.
            IMEServiceCreateDTO businessSnapshotServiceCreateDTO = new IMEServiceCreateDTO();
            businessSnapshotServiceCreateDTO.setServiceName(imageDatasetService.getBusinessSnapshotDatasetName());
            businessSnapshotServiceCreateDTO.setDatasetId(imageDatasetService.getBusinessSnapshotDatasetId());
            //检查存在的渲染索引
            DatasetRenderDTO businessSnapshotRender = dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId());
            if (businessSnapshotRender != null) {
                businessSnapshotServiceCreateDTO.setServiceName(businessSnapshotRender.getServiceName());
            }
            //获取栅格服务默认渲染
            String styleJsonStr = ImageDatasetRenderUtil.getSnapshotVTileRender(businessSnapshotServiceCreateDTO.getServiceName(), FeatureType.Polygon.getValue());
            businessSnapshotServiceCreateDTO.setCatalogStyleJson(styleJsonStr);
            renderIndexService.createRasterRenderIndex(businessSnapshotServiceCreateDTO, true);
        } catch (Exception e) {
            this.log.error(imageDatasetService.getBusinessSnapshotDatasetName() + "快视图栅格服务发布失败", e);
        }
    }

    /**
     * 采集拇指图
     *
     * @param dataId
     */
    protected void addThumb(String dataId) {
        // With no snapshot, no thumbnails are made. Files ending in .jpg or .png, in any case, are
        // read directly; any other format is first converted by GDAL into a randomly named PNG in
        // the snapshot unzip directory.
        if (StringUtil.isEmptyOrWhiteSpace(this.snapshotFile)) {
            this.onImportDataLog("无快视图文件，不采集拇指图");
            return;
        }

        if (this.snapshotFile.toLowerCase(Locale.ROOT).endsWith(".jpg") || this.snapshotFile.toLowerCase(Locale.ROOT).endsWith(".png")) {
            addThumbByImageIO(this.snapshotFile, dataId);
        } else {
            //转换拇指图
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            String targetTempPath = Paths.get(snapshotDir, guid + ".png").toString();

            try {
                Dataset dataset = gdal.Open(this.snapshotFile, gdalconstConstants.GA_ReadOnly);
                if (dataset == null)
                    throw new RuntimeException("栅格读取失败！");

                //图片宽度
                int xSize = dataset.getRasterXSize();
                // The width is capped at 256 pixels. An output height of 0 lets GDAL derive the
                // height from the width so the aspect ratio is kept, and -scale stretches the
                // input values into the byte range.
                if (xSize > 256) xSize = 256;

                //转换栅格为png格式
                Vector vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -scale", xSize, 0));
                // With four or more bands, only bands 1 to 3 are written, so the PNG carries three
                // colour bands.
                if (dataset.GetRasterCount() >= 4) {
                    vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -b 1 -b 2 -b 3 -scale", xSize, 0));
                }
                TranslateOptions options = new TranslateOptions(vector);
                // Deleting the returned dataset closes it so the PNG is complete on disk before
                // ImageIO reads it; the source dataset is released as well.
                Dataset thumbDataset = gdal.Translate(targetTempPath, dataset, options);
                if (thumbDataset != null) {
                    thumbDataset.delete();
                }
                dataset.delete();

                addThumbByImageIO(targetTempPath, dataId);

                //删除临时文件
                Paths.get(snapshotDir, guid + ".png").toFile().delete();
                // Also removes the .aux.xml side file that GDAL may write next to the PNG.
                File tempFileAux = new File(targetTempPath + ".aux.xml");
                tempFileAux.delete();

            } catch (Exception e) {
                this.log.error(dataId + "拇指图采集失败！", e);
                this.onImportDataLog(dataId + "拇指图采集失败！" + e.getMessage());
            }
        }
    }

    /**
     * 采集拇指图
     *
     * @param picturePath 快视图文件路径
     * @param dataId      影像ID
     */
    protected void addThumbByImageIO(String picturePath, String dataId) {
        // Stores three square thumbnails of 64, 128 and 256 pixels, each stretched to a square
        // whatever the source aspect ratio. An error stops the remaining sizes, while thumbnails
        // already inserted are kept.
        int[] sizeArray = {64, 128, 256};
        try {
            File srcFile = new File(picturePath);
            Image srcImage = ImageIO.read(srcFile);
            for (int size : sizeArray) {
                ThumbCreateDTO createDTO = new ThumbCreateDTO();
                createDTO.setSize(size);
                createDTO.setDataId(dataId);

                BufferedImage thumb = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                //缩放
                thumb.getGraphics().drawImage(srcImage.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
                //处理黑色颜色设置为透明
                int rgb = new Color(0, 0, 0, 0).getRGB();
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        // Color(int) ignores alpha, so pixels the drawing left uncovered, which
                        // start as transparent black in an ARGB image, also match and stay
                        // transparent.
                        Color color = new Color(thumb.getRGB(i, j));
                        if (color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0) {
                            thumb.setRGB(i, j, rgb);
                        }
                    }
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write(thumb, "png", outputStream);
                createDTO.setImage(outputStream.toByteArray());
                outputStream.close();

                this.thumbService.insertThumb(createDTO);
            }

        } catch (Exception e) {
            this.log.error(dataId + "拇指图采集失败！");
            this.onImportDataLog(dataId + "拇指图采集失败！");
        }
    }

    /**
     * 创建空间数据集索引
     *
     * @param targetTale
     * @param fieldName
     * @return
     */
    protected boolean createGeoDatasetIndex(ITable targetTale, String fieldName) {
        // Looks up an index named table_field_idx in lower case in PostgreSQL's pg_indexes and
        // creates it only when absent. For table ImgA and field f_flag it looks for
        // imga_f_flag_idx; PostgreSQL folds the unquoted name in the create statement to lower
        // case, so later checks find it. Errors are logged and give false.
        try {
            //检查及创建字段索引
            Map<String, Object> frameIndexResult = targetTale.getWorkspace().queryOne(String.format("select * from pg_indexes where indexname = '%s_%s_idx'",
                    targetTale.getName().toLowerCase(), fieldName.toLowerCase()));
            if (frameIndexResult == null || frameIndexResult.size() == 0) {
                String frameSql = String.format("create index %s_%s_idx on %s(%s)", targetTale.getName(), fieldName,
                        targetTale.getName(), fieldName);
                targetTale.getWorkspace().excuteSql(frameSql);
            }
        } catch (Exception e) {
            this.log.error(targetTale.getName() + "." + fieldName + " 索引创建失败", e);
            return false;
        }
        return true;
    }

    /**
     * 检查事实表及快视图镶嵌数据集的字段及更新快视图数据
     */
    private void updateDatasetStructure() {
        //检查f_flag字段是否存在
        ITable targetTable = null;
        // For a mosaic the catalog table is checked; a target that is neither a mosaic nor a table
        // skips this part.
        if (this.targetGeoDataset instanceof IMosaicDataset) {
            targetTable = (ITable) ((IMosaicDataset) this.targetGeoDataset).getCatalog();
        } else if (this.targetGeoDataset instanceof ITable) {
            targetTable = (ITable) this.targetGeoDataset;
        }
        if (targetTable != null) {
            int flagFieldIndex = targetTable.getFields().findFieldIndex("f_flag");
            // A missing f_flag field is added with an index, and the dataset's render index is
            // deleted because its field set has changed.
            if (flagFieldIndex < 0) {
                targetTable.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
                createGeoDatasetIndex(targetTable, "f_flag");

                //如果新建了字段，则删除影像渲染索引
                this.renderIndexService.deleteDatasetRender(this.targetParams.datasetId);
            }
            //检查F_DATAID字段的类型
            IField dataIdField = targetTable.getFields().findField("F_DATAID");
            // F_DATAID is converted to a 32-character string field so the string ids returned by
            // insertFileData can be stored.
            if (dataIdField != null) {
                if (dataIdField.getFieldType() != FieldType.String) {
                    IField newField = dataIdField.clone();
                    newField.setFieldType(FieldType.String);
                    newField.setLength(32);
                    targetTable.alterField(dataIdField.getName(), newField);
                }
            }
        }

        // When the business mosaic lacks f_resolution, that field and f_image_type are added
        // through the dataset service. The mosaic is reopened so the new fields are visible, and
        // each catalog row belonging to a known image dataset is then backfilled.
        if (this.businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_resolution") < 0) {
            MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
            editDTO.setId(this.imageDatasetService.getBusinessSnapshotDatasetId());
            editDTO.setAliasName("快视图");
            editDTO.setInvalidValue(0.0);
            //增加字段
            FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
            List<FieldDTO> addFields = new ArrayList<>();
            FieldDTO resolutionFld = new FieldDTO();
            resolutionFld.setName("f_resolution");
            resolutionFld.setAliasName("分辨率");
            resolutionFld.setFieldType(FieldType.Double.getValue());
            addFields.add(resolutionFld);
            FieldDTO imageTypeFld = new FieldDTO();
            imageTypeFld.setName("f_image_type");
            imageTypeFld.setAliasName("影像类型");
            imageTypeFld.setFieldType(FieldType.Int.getValue());
            addFields.add(imageTypeFld);
            fieldsEditDTO.setAddFields(addFields);
            editDTO.setFields(fieldsEditDTO);
            //更新镶嵌数据集
            this.mosaicDatasetService.updateMosaicDataset(editDTO);
            //刷新业务镶嵌
            this.businessSnapshotDataset = this.businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            //更新数据
            IFeatureCursor updateCursor = null;
            try {
                List<ImgDataset> allImageDatasets = imageDatasetService.getAllImageDatasetInfos();
                // Collectors.toMap throws IllegalStateException if two image datasets share a
                // dataset id.
                Map<String, ImgDataset> imageDatasetIdMap = allImageDatasets.stream().collect(Collectors.toMap(ImgDataset::getDatasetId, (v) -> v));
                updateCursor = this.businessSnapshotDataset.getCatalog().updateFeature(null);
                IFeature feature = null;
                while ((feature = updateCursor.nextFeature()) != null) {
                    String imageDatasetId = feature.getValue("f_image_dataset_id").toString();
                    if (imageDatasetIdMap.containsKey(imageDatasetId)) {
                        Integer imageType = imageDatasetIdMap.get(imageDatasetId).getImageDatasetType();
                        feature.setValue("f_image_type", imageType);
                        if (21 == imageType.intValue()) {
                            //该类型的分辨率原存于f_sensor字段，迁移至f_resolution字段
                            Object resolutionObj = feature.getValue("f_sensor");
                            if (resolutionObj != null) {
                                try {
                                    // A non-numeric value is logged and skipped, and f_sensor is
                                    // cleared whether or not it parsed.
                                    Double resolution = Double.parseDouble(resolutionObj.toString());
                                    feature.setValue("f_resolution", resolution);
                                } catch (Exception ex) {
                                    this.log.error(ex.getMessage(), ex);
                                }
                            }
                            feature.setValue("f_sensor", null);
                        }
                        updateCursor.updateFeature(feature);
                    }
                }
            } finally {
                if (updateCursor != null) {
                    updateCursor.release();
                }
            }
        }

        //检查业务快视图镶嵌的F_DATAID字段的类型
        IField dataIdField = this.businessSnapshotDataset.getCatalog().getFields().findField("F_DATAID");
        // The same string conversion is applied to the business mosaic's F_DATAID, and the mosaic
        // is reopened afterwards so the held dataset reflects the changed field.
        if (dataIdField != null) {
            if (dataIdField.getFieldType() != FieldType.String) {
                IField newField = dataIdField.clone();
                newField.setFieldType(FieldType.String);
                newField.setLength(32);
                this.businessSnapshotDataset.getCatalog().alterField(dataIdField.getName(), newField);

                //重新打开
                this.businessSnapshotDataset = this.businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            }

        }
    }
}
