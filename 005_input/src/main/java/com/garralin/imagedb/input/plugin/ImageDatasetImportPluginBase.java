/*
 * Imports image data packages from a storage node into a target image dataset in a spatial
 * database, one import datum per scanned package. The framework is expected to call initialize,
 * then scanData to list the packages, then prepareImport to open the target workspace, the target
 * dataset and the snapshot mosaics and bring their fields up to date. It then calls executeImport
 * once per package, and importFinised and dispose at the end. For each package executeImport
 * registers a file-data record, writes a metadata row or raster into the target dataset, adds a
 * raster to the business snapshot mosaic and stores thumbnails; deleteMetaData removes these again
 * when a later step fails. Subclasses supply the metadata map and snapshot path for each format,
 * and may override raster opening and file upload; opened datasets and the current datum's id,
 * file data and snapshot path live in fields shared across these calls.
 */
package com.garralin.imagedb.input.plugin;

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
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.garralin.imagedb.dataset.util.ImageDatasetRenderUtil;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
import com.garralin.imagedb.input.service.ImageMetaPluginService;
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

public abstract class ImageDatasetImportPluginBase extends ImportPluginBase {

    /**
     * Every service is looked up from the Spring context when an instance is constructed, so
     * plugins can only be created once the application context is running.
     */
    protected DataSourceManager dataSourceManager =SpringContextUtil.getBean(DataSourceManager.class);
    protected GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    protected RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);
    protected FileModelService fileModelService= SpringContextUtil.getBean(FileModelService.class);
    protected DatumDatabaseService datumDatabaseService= SpringContextUtil.getBean(DatumDatabaseService.class);
    protected FileDataService fileDataService= SpringContextUtil.getBean(FileDataService.class);
    protected DataSourceStatisticService dataSourceStatisticService= SpringContextUtil.getBean(DataSourceStatisticService.class);
    protected ThumbService thumbService=SpringContextUtil.getBean(ThumbService.class);
    protected FileStorageService fileStorageService= SpringContextUtil.getBean(FileStorageService.class);
    protected ImageMetaPluginService imageMetaPluginService= SpringContextUtil.getBean(ImageMetaPluginService.class);
    protected ImageDatasetService imageDatasetService= SpringContextUtil.getBean(ImageDatasetService.class);
    protected MosaicDatasetService mosaicDatasetService= SpringContextUtil.getBean(MosaicDatasetService.class);
    protected ImageRecycleService imageRecycleService = SpringContextUtil.getBean(ImageRecycleService.class);
    /**
     * Parsed from JSON in initialize; supplies the dataset id and file model id that scanData,
     * prepareImport and the insert helpers read.
     */
    protected ImageGeoDatasetTargetParams targetParams;
    /**
     * Parsed in initialize; supplies the storage node id and the source folder path.
     */
    protected ImageGeoDatasetSettingParams settingParams;
    /**
     * File model loaded in initialize. Scan results, scan error messages and the archive
     * environment live on this object, so scanData and executeImport read state that earlier calls
     * on it left behind.
     */
    protected DataPackage dataPackage = null;
    /**
     * Set to true once the file model's key node is a compact package. No shown code sets it back
     * to false, so it stays true for the rest of the instance's life.
     */
    protected boolean hasCompact = false;
    protected String dataPath = null;
    /**
     * True only when the duplicate strategy is Delete. In that case existing duplicates are
     * removed and the package is imported again; any other strategy skips the package and counts
     * it as a success.
     */
    protected Boolean deleteRepeatedData;

    /**
     * Storage node details. Its URL is the prefix that getFilePrePath and insertFileData cut off
     * to turn absolute paths into node-relative ones.
     */
    protected DataSourceDTO fileStorage = null;
    protected DatumDatasetDTO imageDataset = null;
    /**
     * Opened in prepareImport. importFinised treats null as meaning that prepareImport never got
     * this far and returns without doing anything.
     */
    protected IFeatureWorkspace targetWorkspace = null;
    protected IGeoDataset targetGeoDataset = null;

    /**
     * Opened only for original image datasets whose geo dataset is a feature class; it stays null
     * for every other case, and the insert and delete steps check for that.
     */
    protected IMosaicDataset snapshotMosaicDataset;

    protected IFeatureWorkspace businessSnapshotWorkspace;
    protected IMosaicDataset businessSnapshotDataset;

    /**
     * Footprint of the current datum. This class only reads it: when non-null it is reprojected
     * from the snapshot raster's reference system before each insert, and when null the inserts
     * pass no explicit geometry.
     */
    protected IGeometry currentDataGeometry;

    /**
     * Set by writeMetaData from getSnapshotFile and read afterwards by addThumb, so thumbnails can
     * only be built after writeMetaData has run for the same datum.
     */
    protected String snapshotFile;
    /**
     * Set at the start of writeMetaData, together with currentFileData, so that overriding methods
     * such as uploadFileData, which take no arguments, can reach the datum being imported.
     */
    protected String currentDataId;
    protected DmFileData currentFileData;
    protected IFileStorage scanFileStorage;
    /**
     * Parses the three JSON parameter strings and resolves the file model and storage node. The
     * order matters: sourceParams must be parsed before the duplicate strategy is read,
     * targetParams before the file model is loaded, and settingParams before the node lookup. It
     * throws a RuntimeException when the node cannot be found or when the source folder lies
     * outside it.
     */
    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
        deleteRepeatedData = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
        settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        targetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetTargetParams.class);
        dataPackage = fileModelService.getDataPackage(targetParams.fileModelId);
        fileStorage = dataSourceManager.getDataSourceDetail(settingParams.serviceId);
        if(fileStorage==null)
            throw new RuntimeException("获取存储节点失败！");
        // Later code makes paths relative by removing the first URL-length characters. For
        // example, with URL "/data/store" the folder "/data/store/batch1" passes, while
        // "/other/batch1" is rejected here before it could produce a wrong relative path.
        if(!settingParams.sourceFolderPath.startsWith(fileStorage.getUrl()))
            throw new RuntimeException("数据位置与存储节点不匹配！");
        scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());
        dataPath = settingParams.sourceFolderPath;
    }

    /**
     * Delegates to ImportDatum's static lookup by id; executeImport uses the same lookup to
     * recover the serialized file data that scanData stored.
     */
    @Override
    public IImportData getImportData(Long dataId) {
        return ImportDatum.getImportData(dataId);
    }

    /**
     * Scans the source folder with the file model and reports one import unit for the folder,
     * holding one ImportDatum per package found. It throws a RuntimeException when the target
     * dataset cannot be opened or when the scan finds no data.
     */
    @Override
    public void scanData() {
        // 打开目标数据集
        imageDataset = datumDatabaseService.getDatasetDetail(targetParams.datasetId);
        if (imageDataset == null) {
            throw new RuntimeException("打开目标数据集失败！");
        }
        // For compact packages, scanning runs with uncompress turned off and hasCompact is set.
        // Setting hasCompact also relaxes the per-item validity filter below, because compact
        // packages are checked again, one by one, in executeImport.
        if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataPackage.setUncompress(false);
            hasCompact = true;
        }
        IFileStorage fileStorage = fileStorageService.openFileStorage(this.fileStorage.getKey());
        IFileset dataFile = fileStorage.getFile(dataPath);
        try {
            ScanResultDTO scanResultDTO=dataPackage.scanFile(dataFile,false);
            // The finally block below releases the archive environment even when this check
            // throws, so a failed scan leaves no archive resources open.
            if (scanResultDTO.getDataCount() == 0)
                throw new RuntimeException("数据组织结构不正确，请检查！");
        } finally {
            if (hasCompact) {
                dataPackage.getArchiveEnvironment().dispose();
            }
        }
        // The unit takes its name and code from the last path segment without its extension. For
        // example, "/data/store/batch1.zip" gives "batch1".
        ImportUnit importUnit = new ImportUnit();
        importUnit.setName(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setCode(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setPath(dataPath);
        List<IImportData> importDataList = new ArrayList<>();
        List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
        for (ScanFileResultParam resultItem : scanFileResultParams) {
            // A package that fails validation is logged and dropped only when packages are not
            // compact. Compact packages are all kept, since their contents are checked after
            // extraction.
            if (!hasCompact && !resultItem.getScanResult()) {
                onImportUnitLog(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
                continue;
            }
            DmFileData fileData = resultItem.getData();
            // Packages are de-duplicated by data name with a linear search of the list built so
            // far. The first package with a given name wins and later ones are only logged.
            if (importDataList.stream().anyMatch(c -> c.getName().equals(fileData.getDataName()))) {
                log.error(String.format("指定数据目录下数据包[%s]存在重复。", fileData.getDataName()));
                continue;
            }
            ImportDatum importDatum = new ImportDatum();
            importDatum.setName(fileData.getDataName());
            importDatum.setPath(resultItem.getMainFilePath());
            importDatum.setDatasetName(imageDataset.getName());
            // Circular-reference detection is disabled so the JSON holds full nested copies
            // instead of reference placeholders; executeImport parses this string back into a
            // DmFileData.
            importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));
            importDataList.add(importDatum);
        }
        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);
        onDataUnitScaned(args);
    }

    /**
     * Opens everything the per-package imports write into: the geo database behind the target
     * dataset, the target geo dataset chosen by image dataset type, the dataset's own snapshot
     * mosaic when there is one, and the business snapshot mosaic. It then updates the dataset
     * structure. Each failure returns a result with success false and a message, and any exception
     * is logged and turned into an ExecuteResult built from the exception message.
     */
    @Override
    public ExecuteResult prepareImport() {
        try {
            ExecuteResult result = new ExecuteResult();
            String datasetId = targetParams.datasetId;
            imageDataset = datumDatabaseService.getDatasetDetail(datasetId);
            if (imageDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开目标数据集失败！");
                return result;
            }
            // The dataset's data source is cast to a datum database; the geo database key it holds
            // resolves to the connection details.
            DatumDatabaseDTO dataSource = (DatumDatabaseDTO) imageDataset.getDataSource();
            DataSourceDTO geoDatabase = geoDatabaseService.getDatabaseDetail(dataSource.getGeoDatabase().getKey());
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(geoDatabase);
            if (targetWorkspace == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开空间数据库失败！");
                return result;
            }

            ImageDatasetTypeEnum datasetType = ImageDatasetTypeEnum.getByValue(imageDataset.getDatumType());
            // Original datasets are opened generically, because they may be a table, a feature
            // class or a mosaic. Only when the result is a feature class is a companion snapshot
            // mosaic required, under a name derived by the dataset service. Processed datasets
            // open as mosaics, the two sample types open as feature classes, and any other type
            // fails.
            switch (datasetType) {
                case OriginalImageDataset:
                    targetGeoDataset = targetWorkspace.openGeoDataset(imageDataset.getName());
                    if (targetGeoDataset instanceof IFeatureClass) {
                        snapshotMosaicDataset = targetWorkspace.openMosaicDataset(imageDatasetService.getSnapshotDatasetName(imageDataset.getName()));
                        if (snapshotMosaicDataset == null) {
                            result.setSuccess(false);
                            result.setErrorMessage("打开快视图镶嵌数据集失败！");
                            return result;
                        }
                    }
                    break;
                case ProcessedImageDataset:
                    targetGeoDataset = targetWorkspace.openMosaicDataset(imageDataset.getName());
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
            if (targetGeoDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage(imageDataset.getName() + " 空间数据集打开失败！");
                return result;
            }
            //打开快视图业务数据源
            DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
            // The business snapshot mosaic is shared by all image datasets and is opened whatever
            // the target type, because writeMetaData adds a raster to it for every package.
            businessSnapshotWorkspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
            businessSnapshotDataset = businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            if (businessSnapshotDataset == null) {
                result.setSuccess(false);
                result.setErrorMessage("打开快视图业务镶嵌数据集失败！");
                return result;
            }
            // Runs last so that every dataset whose fields it may alter is already open.
            updateDatasetStructure();
            return result;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new ExecuteResult(ex.getMessage());
        }
    }

    /**
     * Imports one scanned package. For compact packages it first extracts and re-checks the
     * package, and may check duplicates early by name. It then builds the metadata row, checks for
     * duplicates, registers the file data, and writes the metadata, thumbnails and uploaded files.
     * Each outcome is reported as a detail with total 1 and either one success or one failure; a
     * skipped duplicate counts as a success.
     */
    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        // Kept in the base class field so that the error log in the catch below and the final
        // completion message can name the datum.
        currentImportData = importData;
        ExecuteResultDetail resultDetail = new ExecuteResultDetail();
        ImportDatum importDatum = ImportDatum.getImportData(currentImportData.getId());
        // A datum that cannot be found, or that has no serialized file data, counts as one failure
        // rather than throwing.
        if (importDatum == null || importDatum.getFileData() == null) {
            resultDetail.setSuccess(false);
            resultDetail.setErrorMessage("扫描的文件包为空！");
            resultDetail.setFailCount(1L);
            resultDetail.setSuccessCount(0L);
            resultDetail.setTotalCount(1L);
            return resultDetail;
        }
        //获取文件数据对象
        DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);
        //如果是压缩包 则先解压
        IFileset folder = null;
        // folder, keyPath and dataCompactPackage are all set only on the compact path, and the
        // finally block disposes the extracted files only when all three are non-null.
        IFileset keyPath = null;
        DataCompactPackage dataCompactPackage = null;
        //判断是否为压缩包
        DatumModelDataObject keyObject = dataPackage.getDataKeyObject();
        // The compact flag is derived again from the file model here, and the compact node is kept
        // for the cleanup in finally.
        if (keyObject.getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataCompactPackage = (DataCompactPackage) keyObject;
            hasCompact = true;
        }
        try {
            if (hasCompact) {
                //查询标识字段
                List<DatumFieldDTO> datumFieldList = imageDataset.getFields();
                //判断是否设置了标识字段
                List<DatumFieldDTO> identifyFields = ListUtil.findAll(datumFieldList, DatumFieldDTO::getIdentify);
                // Compact packages need at least one identify field; without one the exception is
                // not caught inside this method and propagates to the caller.
                if (identifyFields.size() == 0) {
                    throw new RuntimeException("未设置标识字段!");
                }
                // When F_DATANAME is the only identify field, duplicates can be detected from the
                // package name alone before anything is extracted. For example, a package named
                // "scene01" is looked up as F_DATANAME = 'scene01'. With any other identify field
                // the check has to wait until the metadata has been read.
                if (identifyFields.size() == 1 && identifyFields.get(0).getName().equalsIgnoreCase("F_DATANAME")) {
                    Map<String, Object> metaRow = new HashMap<>();
                    metaRow.putIfAbsent("F_DATANAME", fileData.getDataName());
                    boolean isRepeated = processRepeatedData(metaRow);
                    // With the Delete strategy, processRepeatedData has already removed the
                    // existing record, so the import continues instead of skipping.
                    if (isRepeated && !deleteRepeatedData) {
                        //重复数据跳过入库
                        resultDetail.setSuccess(true);
                        onImportDataLog(String.format("【%s】数据重复，已跳过", importDatum.getName()));
                        resultDetail.setFailCount(0L);
                        resultDetail.setSuccessCount(1L);
                        resultDetail.setTotalCount(1L);
                        return resultDetail;
                    }
                }

                // The package is rescanned on its own, with its archive as the only compact file.
                // The resulting data replaces the file data deserialized from the scan, so the
                // extracted contents drive the rest of the import.
                IFileStorage fileStorage = fileStorageService.openFileStorage(this.fileStorage.getKey());
                folder = fileStorage.getFile(fileData.getSrcMainPath());
                keyPath = fileStorage.getFile(importDatum.getPath());
                List<IFileset> compactFiles = new ArrayList<>();
                compactFiles.add(keyPath);
                dataPackage.setDataCompactPackageFiles(compactFiles);
                ScanFileResultParam resultParam = dataPackage.scanFilesByMainFile(folder, keyPath);
                fileData = resultParam.getData();
                if (!resultParam.getScanResult()) {
                    resultDetail.setSuccess(false);
                    List<ScanErrorMessage> errorMessageList = dataPackage.getScanErrorMessages();
                    // Each scan error becomes "[object name]error text", and all of them are
                    // joined with commas into one message that goes both to the result and to the
                    // import log.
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
                // putIfAbsent lets values from the subclass's getMetaData win over these defaults.
                // Backslashes in paths are turned into forward slashes so that stored locations
                // use one separator style.
                Map<String, Object> metaRow = getMetaData(fileData);
                metaRow.putIfAbsent("F_SERVERID", this.fileStorage.getKey());
                metaRow.putIfAbsent("F_DATANAME", fileData.getDataName());
                metaRow.putIfAbsent("F_DATASIZE", fileData.getDataAmount());
                metaRow.putIfAbsent("F_DATAUNIT", "B");
                metaRow.putIfAbsent("F_SRCDATAPATH", fileData.getSrcMainPath().replace("\\", "/"));
                metaRow.putIfAbsent("F_LOCATION", getFilePrePath(fileData).replace("\\", "/"));
                metaRow.putIfAbsent("F_ISPUBLISH", ConstantsValue.FALSE_VALUE);
                // This is the general duplicate check against every identify field, which needs
                // the full metadata row. A missing identify value throws, and the catch below
                // turns that into a failed datum.
                boolean isRepeated = processRepeatedData(metaRow);
                if (isRepeated && !deleteRepeatedData) {
                    resultDetail.setSuccess(true);
                    onImportDataLog(String.format("【%s】数据重复，已跳过", importDatum.getName()));
                    resultDetail.setFailCount(0L);
                    resultDetail.setSuccessCount(1L);
                    resultDetail.setTotalCount(1L);
                    return resultDetail;
                }
                // The file-data record is created first. Its id becomes F_DATAID, which links the
                // target row, the snapshot rasters, the thumbnails and the recycle entry, and
                // deleteMetaData later removes all of them by this id.
                String dataId = insertFileData(fileData);
                metaRow.put("F_DATAID", dataId);
                // f_flag is set to 0 for each new row; updateDatasetStructure makes sure the
                // target table has this column.
                metaRow.put("f_flag",0);
                metaRow.put("f_import_time",new Date());
                // The import user comes from the thread-local login. When no user is bound to the
                // thread, "admin" is recorded instead.
                LoginUserInfo userInfo=ThreadLocalUtil.getCurrentUser();
                if(userInfo!=null)
                    metaRow.put("f_import_user",userInfo.getUserName());
                else
                    metaRow.put("f_import_user","admin");
                boolean success = true;
                //写入元数据
                onImportDataLog("开始写入元数据....");
                // writeMetaData reports its error text through this holder and returns false on
                // failure; the rows already written are then removed through deleteMetaData.
                RefObject<String> errorMsg = new RefObject<>();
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
                    onImportDataLog("元数据写入成功");
                    //拇指图
                    addThumb(dataId);
                    /**迁移影像数据*/
                    try {
                        // uploadFileData returns true by default. A false return or an exception
                        // removes everything written for this data id and marks the datum failed.
                        // The completion message below is logged in either case.
                        if (!uploadFileData()) {
                            deleteMetaData(dataId);
                            onImportDataLog("迁移影像数据失败！");
                            success = false;
                        }
                    } catch (Exception e) {
                        deleteMetaData(dataId);
                        log.error("迁移影像数据失败！" + e.getMessage(), e);
                        onImportDataLog("迁移影像数据失败！" + e.getMessage());
                        success = false;
                    }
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
                // Catches failures from getMetaData, the duplicate check, insertFileData and the
                // steps that follow, and reports the datum as one failure.
                log.error(currentImportData.getName() + "入库失败", e);
                onImportDataLog(e.getMessage());
                resultDetail.setSuccess(false);
                resultDetail.setErrorMessage(e.getMessage());
                resultDetail.setFailCount(1L);
                resultDetail.setSuccessCount(0L);
                resultDetail.setTotalCount(1L);
                return resultDetail;
            }
            onImportDataLog(currentImportData.getName() + "入库完成！");
            return resultDetail;
        } finally {
            // Disposes only what was extracted for this package; the whole archive environment is
            // released at the end of the unit or of the import.
            if (keyPath != null && folder != null && dataCompactPackage != null) {
                dataPackage.getArchiveEnvironment().dispose(keyPath, folder, dataCompactPackage);
            }
        }
    }

    /**
     * Called at the end of an import unit; releases the archive environment used while scanning
     * and extracting its packages.
     */
    @Override
    public void importFinised(IImportUnit importUnit) {
        if (dataPackage != null) {
            dataPackage.getArchiveEnvironment().dispose();
        }
    }

    /**
     * Runs once after all packages. It refreshes dataset statistics, updates extents and cell size
     * ranges, and publishes render indexes when automatic indexing is requested. Each stage has
     * its own try block, so a failure in the statistics or the target dataset still lets the
     * business snapshot service be published.
     */
    @Override
    public void importFinised() {
        // Null means prepareImport never opened the target, so there is nothing to finish.
        if (null == targetWorkspace) {
            return;
        }
        if (dataPackage != null) {
            dataPackage.getArchiveEnvironment().dispose();
        }
        try {
            dataSourceStatisticService.datasetStatistic(imageDataset.getId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        try {
            if (targetGeoDataset instanceof IFeatureClass) {
                // The feature class's new extent is also pushed into the snapshot mosaic before
                // its cell size ranges are computed. For example, after importing footprints that
                // widen the extent, the snapshot mosaic takes that same wider extent before the
                // service is published.
                IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
                //更新数据范围
                targetFc.updateExtent();
                //创建矢量索引
                if (Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    publishVectorService(imageDataset.getGeoDatasetId(), imageDataset.getName(), targetFc);
                }
                if (snapshotMosaicDataset != null) {
                    snapshotMosaicDataset.changeExtent(targetFc.getExtent());
                    snapshotMosaicDataset.calculateCellSizeRanges();
                    String datasetId = imageDatasetService.getSnapshotDatasetId(imageDataset.getGeoDatasetId());
                    publishMosaicService(datasetId, snapshotMosaicDataset.getName(), false, null);
                }
            } else if (targetGeoDataset instanceof IMosaicDataset) {
                // Mosaic targets get a render index that also covers the catalog, styled with the
                // mosaic's own spatial reference system.
                IMosaicDataset mosaicDataset = (IMosaicDataset) targetGeoDataset;
                mosaicDataset.updateExtent();
                if (Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    onImportUnitLog("开始创建渲染索引！");
                    publishMosaicService(imageDataset.getGeoDatasetId(), imageDataset.getName(), true, mosaicDataset.getSpatialReferenceSystem());
                }
            }
        } catch (Exception e) {
            log.error("入库后操作异常", e);
            onImportUnitLog(e.getMessage());
        }
        try {
            if (businessSnapshotDataset != null) {
                businessSnapshotDataset.updateExtent();
                businessSnapshotDataset.calculateCellSizeRanges();
                publishBusinessSnapshotService();
            }
        } catch (Exception e) {
            log.error("入库后操作异常", e);
            onImportUnitLog(e.getMessage());
        }
    }

    /**
     * Closes the two workspaces opened in prepareImport; the datasets opened from them are not
     * closed one by one here.
     */
    @Override
    public void dispose() {
        if (targetWorkspace != null) {
            targetWorkspace.close();
        }
        if (businessSnapshotWorkspace != null) {
            businessSnapshotWorkspace.close();
        }
    }

    /**
     * Must return a mutable map, because executeImport adds defaults and ids to it. Keys are
     * matched against target field names, or against field aliases in the duplicate check.
     */
    protected abstract Map<String, Object> getMetaData(DmFileData fileData);

    /**
     * Returns the path of the snapshot raster, or an empty value when there is none. In that case
     * no snapshot raster is opened and addThumb stores no thumbnails.
     */
    protected abstract String getSnapshotFile(DmFileData fileData);

    /**
     * Returns null by default, which makes every processed image dataset import fail with an open
     * error unless a subclass overrides it.
     */
    protected IRasterDataset getRasterDataset(DmFileData fileData) {
        return null;
    }

    /**
     * Copies the id, size, name, import time and user from the metadata row, and adds the dataset
     * id, the image type and an unpushed flag for the shared business snapshot catalog.
     */
    protected Map<String, Object> getBusinessValues(Map<String, Object> meta) {
        Map<String, Object> values = new HashMap<>();
        values.put("F_DATAID", meta.get("F_DATAID"));
        values.put("F_DATASIZE", meta.get("F_DATASIZE"));
        values.put("F_DATANAME", meta.get("F_DATANAME"));
        values.put("f_image_dataset_id", targetParams.datasetId);
        values.put("f_image_type", imageDataset.getDatumType());
        values.put("f_import_time", meta.get("f_import_time"));
        values.put("f_import_user", meta.get("f_import_user"));
        values.put("f_is_push", ConstantsValue.FALSE_VALUE);
        return values;
    }

    /**
     * Writes the datum into the target dataset according to image type, then adds the snapshot
     * raster to the business snapshot mosaic. It opens the snapshot file once and shares it, with
     * its reference system, across these inserts. It returns false with errorMsg filled in on any
     * failure, and it closes the snapshot raster on every path after it has been opened.
     */
    protected boolean writeMetaData(String dataId, Map<String, Object> metaRow, DmFileData fileData, RefObject<String> errorMsg) {
        currentDataId = dataId;
        currentFileData = fileData;

        IRasterDataset snapshotFileRaster = null;
        ISpatialReferenceSystem snapshotSrs = null;
        boolean success = true;
        errorMsg.set("");
        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(imageDataset.getDatumType());
        try {
            // A snapshot path that cannot be opened fails the datum before anything has been
            // written, so the caller's rollback has only the file-data record to remove.
            snapshotFile = getSnapshotFile(fileData);
            if (StringUtil.isNotEmpty(snapshotFile)) {
                snapshotFileRaster = openRasterDataset(snapshotFile);
                if (snapshotFileRaster == null) {
                    errorMsg.set((errorMsg.get() + snapshotFile + " 打开失败！"));
                    return false;
                }
                snapshotSrs = snapshotFileRaster.getRasterInfo().getSpatialReferenceSystem();
            }
            switch (imageDatasetType) {
                case OriginalImageDataset:
                    // For original datasets, a table gets a plain row without geometry. A feature
                    // class gets a feature with the reprojected footprint, plus a raster in its
                    // snapshot mosaic that carries only F_DATAID. A mosaic target gets the
                    // snapshot raster with the full metadata row.
                    if (targetGeoDataset.getType() == GeoDatasetType.Table) {
                        insertTableRow((ITable) targetGeoDataset, metaRow);
                    } else if (targetGeoDataset.getType() == GeoDatasetType.FeatureClass) {
                        IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
                        IGeometry extentGeometry = currentDataGeometry;
                        if(currentDataGeometry!=null){
                            extentGeometry=currentDataGeometry.projectToCopy(snapshotSrs,targetFc.getSpatialReferenceSystem());
                        }
                        insertFeature(targetFc, metaRow, extentGeometry);
                        //插入到快视图数据集
                        if (snapshotMosaicDataset != null) {
                            IGeometry snapshotGeometry=null;
                            if(currentDataGeometry!=null){
                                snapshotGeometry=currentDataGeometry.projectToCopy(snapshotSrs,snapshotMosaicDataset.getSpatialReferenceSystem());
                            }
                            Map<String,Object> defaultValues=new HashMap<>();
                            defaultValues.put("F_DATAID",dataId);
                            insertRaster(snapshotMosaicDataset, snapshotFileRaster, defaultValues, snapshotGeometry, null);
                        }
                    } else if (targetGeoDataset.getType() == GeoDatasetType.MosaicDataset) {
                        IMosaicDataset mosaicDataset=(IMosaicDataset) targetGeoDataset;
                        IGeometry extentGeometry=currentDataGeometry;
                        if(currentDataGeometry!=null){
                            extentGeometry=currentDataGeometry.projectToCopy(snapshotSrs,mosaicDataset.getSpatialReferenceSystem());
                        }
                        insertRaster((IMosaicDataset) targetGeoDataset,snapshotFileRaster,metaRow, extentGeometry,null);
                    }
                    break;
                case ProcessedImageDataset:
                    // Processed datasets add the source raster itself. Passing overwrite false
                    // turns on the duplicate-path check in insertRaster. The raster is closed in
                    // finally, whether or not the insert succeeds.
                    IRasterDataset sourceRasterDataset = getRasterDataset(fileData);
                    try {
                        if (sourceRasterDataset == null) {
                            errorMsg.set("影像数据打开失败");
                            success = false;
                        } else {
                            insertRaster((IMosaicDataset) targetGeoDataset, sourceRasterDataset, metaRow,null, false);
                        }
                    } finally {
                        if (sourceRasterDataset != null) {
                            sourceRasterDataset.closeRaster();
                        }
                    }
                    break;
                // The sample dataset types write nothing to the target here; only the business
                // snapshot insert below applies to them.
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("元数据插入失败", e);
            errorMsg.set(e.getMessage());
            success = false;
        }
        // The business snapshot raster is added only after the target write has succeeded. Its
        // failure appends to the error text and returns false, while the finally block still
        // closes the snapshot raster.
        if (success) {
            try {
                Map<String, Object> businessValues = getBusinessValues(metaRow);
                IGeometry businessSnapshotGeometry=null;
                if(currentDataGeometry!=null){
                    businessSnapshotGeometry=currentDataGeometry.projectToCopy(snapshotSrs,businessSnapshotDataset.getSpatialReferenceSystem());
                }
                insertRaster(businessSnapshotDataset, snapshotFileRaster,businessValues,businessSnapshotGeometry, null);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorMsg.set(errorMsg.get() + "快视图入库失败！" + e.getMessage());
                onImportDataLog("快视图入库失败！" + e.getMessage());
                return false;
            }finally {
                if(snapshotFileRaster!=null){
                    snapshotFileRaster.closeRaster();
                }
            }
        } else if (snapshotFileRaster != null) {
            snapshotFileRaster.closeRaster();
        }
        return success;
    }

    /**
     * Looks up an existing record with the same identify field values. With the Delete strategy it
     * removes that record and returns true; otherwise it returns whether a row was found. It
     * throws when no identify field is configured or when an identify value is null or empty.
     */
    protected Boolean processRepeatedData(Map<String, Object> metaRow) {
        List<DatumFieldDTO> datumFieldList = imageDataset.getFields();
        //判断是否设置了标识字段
        List<DatumFieldDTO> identifyFields = ListUtil.findAll(datumFieldList, DatumFieldDTO::getIdentify);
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
            String valueString = String.format("'%s'", value.toString().replace("'", "''"));
            // Numeric types are compared unquoted; every other type is quoted, with single quotes
            // doubled. For example, F_DATANAME "O'Hara" with F_SIZE 12 gives F_DATANAME =
            // 'O''Hara' And F_SIZE = 12.
            switch (fieldType) {
                case OID:
                case Decimal:
                case Double:
                case Short:
                case Int:
                case Long:
                case Float:
                    valueString = value.toString();
                    break;
                default:
                    valueString = String.format("'%s'", value.toString().replace("'", "''"));
                    break;
            }
            whereClauses.add(String.format("%s = %s", item.getName(), valueString));
        }
        String whereClause = String.join(" And ", whereClauses);
        String tableName = imageDataset.getName();
        // Mosaic datasets keep their attribute rows in the catalog, so the query runs against the
        // catalog's table instead of the dataset name.
        if (targetGeoDataset instanceof IMosaicDataset) {
            tableName = ((IMosaicDataset) targetGeoDataset).getCatalog().getName();
        }
        String sql = String.format("select %s as id from %s where %s", "F_DATAID", tableName, whereClause);
        Map<String, Object> queryResult = targetWorkspace.queryOne(sql);
        // After deleting, it returns true so that the caller's Delete branch goes ahead and
        // imports the package again.
        if (queryResult != null && deleteRepeatedData) {
            deleteMetaData(queryResult.get("id").toString());
            onImportDataLog(String.format("与【%s】数据重复，已删除重复数据", queryResult.get("id").toString()));
            return true;
        }
        return queryResult != null && queryResult.size() > 0;
    }

    /**
     * Hook for moving the package's files; the default does nothing and reports success.
     */
    protected boolean uploadFileData() {
        return true;
    }

    /**
     * Removes everything keyed by a data id: the file-data record, the target row or catalog row,
     * the snapshot rows, the business snapshot row, the thumbnails and the recycle entry. Any
     * exception is logged and not rethrown, so a failure at one step skips all the steps after it.
     */
    protected void deleteMetaData(String dataId) {
        try {
            fileDataService.deleteFileData(dataId);
            String tableName = targetGeoDataset.getName();
            if (targetGeoDataset instanceof IMosaicDataset) {
                tableName = ((IMosaicDataset) targetGeoDataset).getCatalog().getName();
            }
            // The id is compared as a quoted string, which matches the F_DATAID columns that
            // updateDatasetStructure converts to string type.
            String sql = String.format("delete from %s where %s = '%s'", tableName, "F_DATAID", dataId);
            targetWorkspace.excuteSql(sql);
            if (snapshotMosaicDataset != null) {
                String snapshotSql = String.format("delete from %s where %s = '%s'", snapshotMosaicDataset.getCatalog().getName(), "F_DATAID", dataId);
                targetWorkspace.excuteSql(snapshotSql);
            }
            businessSnapshotWorkspace.excuteSql(String.format("delete from %s where %s = '%s'", businessSnapshotDataset.getCatalog().getName(), "F_DATAID", dataId));
            //拇指图
            List<String> dataIds = new ArrayList<>();
            dataIds.add(dataId);
            thumbService.deleteThumbByDataIds(dataIds);
            //回收站快视图
            imageRecycleService.deleteImageRecycleByDataId(dataId);
        } catch (Exception e) {
            log.error("删除影像数据异常", e);
            onImportDataLog("删除影像数据异常！" + e.getMessage());
        }
    }

    /**
     * Registers the package's file data and returns the new data id, which is also stored back on
     * fileData.
     */
    protected String insertFileData(DmFileData fileData) {
        FileDataCreateDTO createDTO = new FileDataCreateDTO();
        createDTO.setDataName(fileData.getDataName());
        createDTO.setDatatype(fileData.getDatatype());
        createDTO.setDatumDatasetId(imageDataset.getId());
        createDTO.setServerId(fileStorage.getKey());
        createDTO.setRegisterUser(sourceParams.getImportUser());
        createDTO.setDataAmount(fileData.getDataAmount());
        createDTO.setFileModelId(dataPackage.getId());
        createDTO.setRealPkgName(fileData.getRealPkgName());
        createDTO.setMainPath(getFilePrePath(fileData).replace("\\", "/"));
        createDTO.setIsOnServer(true);
        createDTO.setSrcMainPath(fileData.getSrcMainPath().replace("\\", "/"));
        //文件包
        for (FileDataUnit unit : fileData.getFiles()) {
            String serviceAddress = fileStorage.getUrl();
            String fileLocation = unit.getFileLocation().substring(serviceAddress.length());
            unit.setFileLocation(fileLocation);
        }
        createDTO.setFiles(fileData.getFiles());
        String dataId = fileDataService.addFileData(createDTO);
        fileData.setDataId(dataId);
        return dataId;
    }

    /**
     * Copies the metadata values whose keys match field names into a new row; keys without a
     * matching field are ignored. It throws when the cursor rejects the row, and the insert cursor
     * is always released.
     */
    protected void insertTableRow(ITable targetTable, Map<String, Object> metaRow) {
        ICursor insertCursor = null;
        try {
            insertCursor = targetTable.insertRow();
            IRow trgBuffer = targetTable.createRow();
            int index = -1;
            for (String fieldName : metaRow.keySet()) {
                index = targetTable.getFields().findFieldIndex(fieldName);
                if (index >= 0) {
                    trgBuffer.setValue(index, metaRow.get(fieldName));
                }
            }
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
     * Same as insertTableRow but for features: it sets the geometry only when one is given and
     * skips keys whose field lookup yields no field.
     */
    protected void insertFeature(IFeatureClass targetFc, Map<String, Object> metaRow, IGeometry geometry) {
        IFeatureCursor curInsert = null;
        try {
            curInsert = targetFc.insertFeature();
            IFeature trgBuffer = targetFc.createFeature();
            if (geometry != null) {
                trgBuffer.setGeometry(geometry);
            }
            int index = -1;
            for (String fieldName : metaRow.keySet()) {
                index = targetFc.getFields().findFieldIndex(fieldName);
                IField fld = targetFc.getFields().getField(index);
                if (fld != null) {
                    trgBuffer.setValue(index, metaRow.get(fieldName));
                }
            }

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
     * Adds a raster to a mosaic with the given footprint and attributes, and throws when the
     * returned object id is negative. When overwrite is exactly FALSE it first rejects a raster
     * whose path is already in the catalog's urihash column; with null or TRUE that check is
     * skipped.
     */
    protected void insertRaster(IMosaicDataset mosaicDataset, IRasterDataset sourceRasterDataset, Map<String, Object> metaRow, IGeometry extentGeometry, Boolean overwrite) {
        String srcRasterPath = sourceRasterDataset == null ? "" : sourceRasterDataset.getRasterInfo().getRasterPath();
        if (Boolean.FALSE.equals(overwrite)) {
            IFeatureClass pFeatureClass = mosaicDataset.getCatalog();
            // The raster path is quoted with single quotes doubled. For example, "/img/o'b.tif" is
            // compared as 'urihash = '/img/o''b.tif''.
            String whereClause = "urihash = '" + srcRasterPath.replace("'", "''") + "'";
            IQueryFilter filterProp = new QueryFilter();
            filterProp.setWhereClause(whereClause);
            if (pFeatureClass.featureCount(filterProp) > 0) {
                throw new RuntimeException("存在重复影像：" + srcRasterPath);
            }
        }
        //生成镶嵌数据集索引
        int resultOID = mosaicDataset.addRaster(sourceRasterDataset, extentGeometry, metaRow, overwrite);
        if (resultOID < 0) {
            throw new RuntimeException("写入栅格数据失败！");
        }
    }

    /**
     * Opens the raster through a file workspace rooted at its parent folder. It returns null when
     * the raster cannot be opened, and also when opening throws; the exception is logged.
     */
    protected IRasterDataset openRasterDataset(String rasterFileFullName) {
        try {
            String rasterFolder = FileUtil.getDirectoryName(rasterFileFullName);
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
     * Returns the package's main path relative to the storage URL. When the package contains a
     * root folder, the parent of the main path is used. For example, with URL "/data/store" and
     * main path "/data/store/b1/pkg.zip", it returns "/b1/pkg.zip", or "/b1" with a root folder.
     */
    protected String getFilePrePath(DmFileData catalogData) {
        String serviceAddress = fileStorage.getUrl();
        //压缩包且有根目录
        if (null != catalogData.getContainsRootFolder() && catalogData.getContainsRootFolder().equals(ConstantsValue.TRUE_VALUE.longValue())) {
            IFileStorage fileStorage = fileStorageService.openFileStorage(catalogData.getServerId());
            IFileset fileset = fileStorage.getFile(catalogData.getSrcMainPath());
            return fileset.getParentFile().getFullPath().substring(serviceAddress.length());
        }
        return catalogData.getSrcMainPath().substring(serviceAddress.length());
    }

    /**
     * Looks the field up by name first and by alias second, returning null when neither key is
     * present. A name key that is present but holds null returns null without trying the alias.
     */
    protected Object getMetaValueByField(Map<String, Object> metaRow, DatumFieldDTO fieldDTO) {
        if (metaRow.containsKey(fieldDTO.getName())) {
            return metaRow.get(fieldDTO.getName());
        } else if (metaRow.containsKey(fieldDTO.getAliasName())) {
            return metaRow.get(fieldDTO.getAliasName());
        }
        return null;
    }

    /**
     * Creates a vector render index for a feature class and returns it, or returns null after
     * logging when anything fails.
     */
    protected DatasetRenderDTO publishVectorService(String geoDatasetId, String datasetName, IFeatureClass targetFc) {
        try {
            // The service name is the pinyin of the dataset name, cut to 60 characters. If the
            // dataset already has a render, that render's service name is kept, so publishing
            // again reuses the existing name.
            String serviceName = PinyinUtil.convertToPinYin(datasetName);
            if (serviceName.length() > 60) {
                serviceName = serviceName.substring(0, 60);
            }
            onImportUnitLog("开始创建渲染索引：" + serviceName);
            VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(geoDatasetId);
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());
            if (render != null) {
                serviceCreateDTO.setServiceName(render.getServiceName());
            }
            String styleJsonStr = ImageDatasetRenderUtil.getImageDatasetVTileRender(serviceCreateDTO.getServiceName(), targetFc.getFeatureType().getValue(), targetFc.getSpatialReferenceSystem());
            serviceCreateDTO.setStyleJson(styleJsonStr);
            DatasetRenderDTO renderDTO = renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            onImportUnitLog(datasetName + "矢量渲染索引创建成功");
            return renderDTO;
        } catch (Exception ex) {
            log.error(datasetName + "矢量服务发布失败", ex);
            onImportUnitLog(datasetName + "矢量渲染索引创建失败，" + ex.getMessage());
            return null;
        }
    }

    /**
     * Creates a raster render index for a mosaic. When withCatalogRenderIndex is true it also adds
     * a polygon style for the catalog footprints in the given reference system; otherwise sp is
     * not used and may be null. Failures are logged and reported to the unit log.
     */
    protected void publishMosaicService(String geoDatasetId, String datasetName, boolean withCatalogRenderIndex, ISpatialReferenceSystem sp) {
        try {
            String serviceName = PinyinUtil.convertToPinYin(datasetName);
            if (serviceName.length() > 60) {
                serviceName = serviceName.substring(0, 60);
            }
            IMEServiceCreateDTO serviceCreateDTO = new IMEServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(geoDatasetId);
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());
            if (render != null) {
                serviceCreateDTO.setServiceName(render.getServiceName());
            }
            String styleJsonStr = null;
            if (withCatalogRenderIndex) {
                styleJsonStr = ImageDatasetRenderUtil.getSnapshotVTileRender(serviceCreateDTO.getServiceName(), FeatureType.Polygon.getValue(), sp);
                serviceCreateDTO.setCatalogStyleJson(styleJsonStr);
            }
            renderIndexService.createRasterRenderIndex(serviceCreateDTO, withCatalogRenderIndex);
        } catch (Exception e) {
            log.error(datasetName + "快视图栅格服务发布失败", e);
            onImportUnitLog(datasetName + "快视图栅格渲染索引创建失败，" + e.getMessage());
        }
    }

    /**
     * Publishes the shared business snapshot mosaic with a polygon catalog style. An existing
     * render's service name takes precedence over the configured dataset name. Failures go to the
     * application log only, not to the import log.
     */
    protected void publishBusinessSnapshotService() {
        try {
            //发布快视图服务
            IMEServiceCreateDTO businessSnapshotServiceCreateDTO = new IMEServiceCreateDTO();
            businessSnapshotServiceCreateDTO.setServiceName(imageDatasetService.getBusinessSnapshotDatasetName());
            businessSnapshotServiceCreateDTO.setDatasetId(imageDatasetService.getBusinessSnapshotDatasetId());
            DatasetRenderDTO businessSnapshotRender = dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId());
            if (businessSnapshotRender != null) {
                businessSnapshotServiceCreateDTO.setServiceName(businessSnapshotRender.getServiceName());
            }
            String styleJsonStr = ImageDatasetRenderUtil.getSnapshotVTileRender(businessSnapshotServiceCreateDTO.getServiceName(), FeatureType.Polygon.getValue(), businessSnapshotDataset.getSpatialReferenceSystem());
            businessSnapshotServiceCreateDTO.setCatalogStyleJson(styleJsonStr);
            renderIndexService.createRasterRenderIndex(businessSnapshotServiceCreateDTO, true);
        } catch (Exception e) {
            log.error(imageDatasetService.getBusinessSnapshotDatasetName() + "快视图栅格服务发布失败", e);
        }
    }

    /**
     * Builds thumbnails from the current snapshot file. JPG and PNG files, matched
     * case-insensitively, are read directly. Other formats are first converted with GDAL into a
     * temporary PNG in the snapshot unzip folder, under a random 32-character name.
     */
    protected void addThumb(String dataId) {
        if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)) {
            onImportDataLog("无快视图文件，不采集拇指图");
            return;
        }
        if (snapshotFile.toLowerCase(Locale.ROOT).endsWith(".jpg") || snapshotFile.toLowerCase(Locale.ROOT).endsWith(".png")) {
            addThumbByImageIO(snapshotFile, dataId);
        } else {
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            String targetTempPath = Paths.get(snapshotDir, guid + ".png").toString();
            try {
                //生成拇指图
                Dataset dataset = gdal.Open(snapshotFile, gdalconstConstants.GA_ReadOnly);
                // gdal.Open returns null for an unreadable raster; the exception this throws is
                // caught below and only logged, so a missing thumbnail does not fail the import.
                if (dataset == null) {
                    throw new RuntimeException("栅格读取失败！");
                }
                //Get the width of the dataset
                int xSize = dataset.getRasterXSize();
                //输出尺寸
                if (xSize > 256) {
                    // The width is capped at 256 and the height is given as 0, which makes GDAL
                    // keep the aspect ratio. For example, a 1000 by 500 raster becomes 256 by 128.
                    // Output is rescaled to bytes, and rasters with four or more bands keep only
                    // bands 1 to 3.
                    xSize = 256;
                }
                Vector vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -scale", xSize, 0));
                if (dataset.GetRasterCount() >= 4) {
                    vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -b 1 -b 2 -b 3 -scale", xSize, 0));
                }
                TranslateOptions options = new TranslateOptions(vector);
                Dataset thumbDataset = gdal.Translate(targetTempPath, dataset, options);
                // Both GDAL datasets are released before the PNG is read, so that the output is
                // fully written first.
                if (thumbDataset != null) {
                    thumbDataset.delete();
                }
                dataset.delete();
                addThumbByImageIO(targetTempPath, dataId);
                //删除转换的文件和aux.xml文件
                Paths.get(snapshotDir, guid + ".png").toFile().delete();
                // The temporary PNG and the .aux.xml file that GDAL may write next to it are
                // removed once the thumbnails are stored.
                File tempFileAux = new File(targetTempPath + ".aux.xml");
                tempFileAux.delete();
            } catch (Exception e) {
                log.error(dataId + "拇指图采集失败！", e);
                onImportDataLog(dataId + "拇指图采集失败！" + e.getMessage());
            }
        }
    }

    /**
     * Stores square thumbnails of 64, 128 and 256 pixels. The image is stretched to each size
     * without keeping its aspect ratio, and pure black pixels are made transparent. Any exception
     * ends the loop, so sizes that were not yet stored are skipped; it is logged without a stack
     * trace.
     */
    protected void addThumbByImageIO(String picturePath, String dataId) {
        //拇指图尺寸数组
        int[] sizeArray = new int[]{64, 128, 256};
        try {
            File srcFile = new File(picturePath);
            Image srcImage = ImageIO.read(srcFile);
            for (int size : sizeArray) {
                ThumbCreateDTO createDTO = new ThumbCreateDTO();
                createDTO.setSize(size);
                createDTO.setDataId(dataId);
                createDTO.setDatasetId(imageDataset.getId());
                BufferedImage thumb = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                thumb.getGraphics().drawImage(srcImage.getScaledInstance(size, size, Image.SCALE_SMOOTH),
                        0, 0, null);
                int rgb = new Color(0, 0, 0, 0).getRGB();
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        // Color(int) ignores the alpha byte, so the test looks only at RGB. An
                        // opaque black pixel and a pixel that drawImage left fully transparent
                        // both become transparent.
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
                thumbService.insertThumb(createDTO);
            }
        } catch (Exception e) {
            log.error(dataId + "拇指图采集失败！");
            onImportDataLog(dataId + "拇指图采集失败！");
        }
    }

    /**
     * Creates an index named "table_field_idx" unless PostgreSQL's pg_indexes already lists one.
     * It returns false after logging when this fails.
     */
    protected boolean createGeoDatasetIndex(ITable targetTale, String fieldName) {
        try {
            //创建索引
            Map<String, Object> frameIndexResult = targetTale.getWorkspace().queryOne(String.format("select * from pg_indexes where indexname = '%s_%s_idx'",
                    targetTale.getName().toLowerCase(), fieldName.toLowerCase()));
            // The lookup uses lowercase names while the create statement keeps the original case.
            // The two still match because PostgreSQL folds unquoted identifiers to lowercase. For
            // example, table "Img" and field "f_flag" are looked up and created as
            // "img_f_flag_idx".
            if (frameIndexResult == null || frameIndexResult.size() == 0) {
                String frameSql = String.format("create index %s_%s_idx on %s(%s)", targetTale.getName(), fieldName, targetTale.getName(), fieldName);
                targetTale.getWorkspace().excuteSql(frameSql);
            }
            return true;
        } catch (Exception e) {
            log.error(targetTale.getName() + "." + fieldName + " 索引创建失败", e);
            return false;
        }
    }



    /**
     * Brings the target and snapshot schemas up to date before any rows are written. It adds
     * f_flag to the target table, makes every F_DATAID column a 32-character string, adds the
     * business snapshot fields when missing, and backfills the image type and resolution.
     */
    private void updateDatasetStructure() {
        ITable targetTable = null;
        if (targetGeoDataset instanceof IMosaicDataset) {
            targetTable = ((IMosaicDataset) targetGeoDataset).getCatalog();
        } else if (targetGeoDataset instanceof ITable) {
            targetTable = (ITable) targetGeoDataset;
        }
        // targetTable stays null for a geo dataset that is neither a mosaic nor a table, and then
        // only the snapshot catalogs are updated.
        if (targetTable != null) {
            int flagFieldIndex = targetTable.getFields().findFieldIndex("f_flag");
            // Adding f_flag also indexes it and deletes the dataset's render, so that a render
            // index built on the old fields is not kept; importFinised recreates it when automatic
            // indexing is on.
            if (flagFieldIndex < 0) {
                targetTable.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
                createGeoDatasetIndex(targetTable, "f_flag");
                renderIndexService.deleteDatasetRender(imageDataset.getGeoDatasetId());
            }
            IField dataIdField = targetTable.getFields().findField("F_DATAID");
            // A non-string F_DATAID is changed to a string of length 32 so it can hold the ids
            // returned by the file-data service, which deleteMetaData compares as quoted strings.
            if (dataIdField != null && dataIdField.getFieldType() != FieldType.String) {
                IField newField = dataIdField.clone();
                newField.setFieldType(FieldType.String);
                newField.setLength(32);
                targetTable.alterField(dataIdField.getName(), newField);
            }
        }
        // Each missing business snapshot field is added with its own mosaic update, so fields
        // added on an earlier run are not added twice.
        if (businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_rollviewangle") < 0) {
            FieldDTO rollViewAngleFld = new FieldDTO();
            rollViewAngleFld.setName("f_rollviewangle");
            rollViewAngleFld.setAliasName("侧摆角");
            rollViewAngleFld.setFieldType(FieldType.Double.getValue());
            MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
            editDTO.setId(imageDatasetService.getBusinessSnapshotDatasetId());
            editDTO.setAliasName("快视图");
            editDTO.setInvalidValue(0.0);
            FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
            List<FieldDTO> addFields = new ArrayList<>();
            addFields.add(rollViewAngleFld);
            fieldsEditDTO.setAddFields(addFields);
            editDTO.setFields(fieldsEditDTO);
            mosaicDatasetService.updateMosaicDataset(editDTO);
        }
        if (businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_data_from") < 0) {
            FieldDTO dataFromFld = new FieldDTO();
            dataFromFld.setName("f_data_from");
            dataFromFld.setAliasName("数据来源");
            dataFromFld.setFieldType(FieldType.String.getValue());
            dataFromFld.setLength(500);

            MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
            editDTO.setId(imageDatasetService.getBusinessSnapshotDatasetId());
            editDTO.setAliasName("快视图");
            editDTO.setInvalidValue(0.0);
            FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
            List<FieldDTO> addFields = new ArrayList<>();
            addFields.add(dataFromFld);
            fieldsEditDTO.setAddFields(addFields);
            editDTO.setFields(fieldsEditDTO);
            mosaicDatasetService.updateMosaicDataset(editDTO);
        }
        if (businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_receipt_time") < 0) {
            FieldDTO receiptTimeFld = new FieldDTO();
            receiptTimeFld.setName("f_receipt_time");
            receiptTimeFld.setAliasName("接收时间");
            receiptTimeFld.setFieldType(FieldType.DateTime.getValue());

            MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
            editDTO.setId(imageDatasetService.getBusinessSnapshotDatasetId());
            editDTO.setAliasName("快视图");
            editDTO.setInvalidValue(0.0);
            FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
            List<FieldDTO> addFields = new ArrayList<>();
            addFields.add(receiptTimeFld);
            fieldsEditDTO.setAddFields(addFields);
            editDTO.setFields(fieldsEditDTO);
            mosaicDatasetService.updateMosaicDataset(editDTO);
        }
        if (businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_resolution") < 0) {
            //增加分辨率和影像类型字段
            MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
            // The resolution and image type fields are added together, and the presence of
            // f_resolution alone decides whether both they and the backfill are needed, so the
            // backfill runs only once.
            editDTO.setId(imageDatasetService.getBusinessSnapshotDatasetId());
            editDTO.setAliasName("快视图");
            editDTO.setInvalidValue(0.0);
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
            mosaicDatasetService.updateMosaicDataset(editDTO);
            // The mosaic is reopened so that its catalog includes the fields just added before the
            // update cursor writes to them.
            businessSnapshotDataset = businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            //补充已有记录的影像类型和分辨率
            IFeatureCursor updateCursor = null;
            // Collectors.toMap throws IllegalStateException if two image datasets share a dataset
            // id. Features whose f_image_dataset_id is not in the map are left untouched.
            try {
                List<ImgDataset> allImageDatasets = imageDatasetService.getAllImageDatasetInfos();
                Map<String, ImgDataset> imageDatasetIdMap = allImageDatasets.stream().collect(Collectors.toMap(ImgDataset::getDatasetId, v -> v));
                updateCursor = businessSnapshotDataset.getCatalog().updateFeature(null);
                IFeature feature = null;
                while ((feature = updateCursor.nextFeature()) != null) {
                    String imageDatasetId = feature.getValue("f_image_dataset_id").toString();
                    if (imageDatasetIdMap.containsKey(imageDatasetId)) {
                        Integer imageType = imageDatasetIdMap.get(imageDatasetId).getImageDatasetType();
                        feature.setValue("f_image_type", imageType);
                        if (ImageDatasetTypeEnum.ProcessedImageDataset.getValue() == imageType) {
                            //分辨率
                            Object resolutionObj = feature.getValue("f_sensor");
                            // For processed datasets the numeric text in f_sensor moves to
                            // f_resolution. For example, "0.5" becomes 0.5. If parsing fails, the
                            // error is logged, and f_sensor is cleared anyway.
                            if (resolutionObj != null) {
                                try {
                                    Double resolution = Double.parseDouble(resolutionObj.toString());
                                    feature.setValue("f_resolution", resolution);
                                } catch (Exception ex) {
                                    log.error(ex.getMessage(), ex);
                                }
                            }
                            //清空f_sensor中原有的分辨率值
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
        // After the catalog field is altered, the mosaic is reopened so that later inserts see the
        // new field type.
        IField dataIdField = businessSnapshotDataset.getCatalog().getFields().findField("F_DATAID");
        if (dataIdField != null && dataIdField.getFieldType() != FieldType.String) {
            IField newField = dataIdField.clone();
            newField.setFieldType(FieldType.String);
            newField.setLength(32);
            businessSnapshotDataset.getCatalog().alterField(dataIdField.getName(), newField);
            businessSnapshotDataset = businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
        }
        // The dataset's own snapshot mosaic gets the same F_DATAID conversion, but it is not
        // reopened afterwards.
        if (snapshotMosaicDataset != null) {
            IField dataIdFld = snapshotMosaicDataset.getCatalog().getFields().findField("F_DATAID");
            if (dataIdFld != null && dataIdFld.getFieldType() != FieldType.String) {
                IField newField = dataIdFld.clone();
                newField.setFieldType(FieldType.String);
                newField.setLength(32);
                snapshotMosaicDataset.getCatalog().alterField(dataIdFld.getName(), newField);
            }
        }
    }
}
