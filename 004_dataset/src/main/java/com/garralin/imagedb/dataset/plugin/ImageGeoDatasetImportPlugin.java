/*
 * Imports image data items into an image dataset and loads each item's quick-view ("snapshot")
 * raster into two mosaic datasets: the target dataset's own snapshot mosaic and a shared business
 * mosaic in the system database. initialize and scanData resolve the storage node and the target
 * dataset, and prepareImport opens the target workspace and both mosaics. For each item,
 * getMetaData reads a metadata text file, builds a footprint polygon from its corner coordinates,
 * collects business field values and finds the snapshot file. writeMetaData, getMetaGeometry and
 * executeImport then use those per-item fields, so they depend on getMetaData having run for the
 * same item. importFinised finally syncs the mosaic extents and publishes render indexes.
 */
package com.garralin.imagedb.dataset.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.plugin.meta.ImageMetaDataReader;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.datum.DatumImportPluginBase;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 影像数据集导入插件
 */
public class ImageGeoDatasetImportPlugin extends DatumImportPluginBase {
    /**
     * Parsed from the setting JSON; supplies the file model id, storage service id, source folder
     * and the optional metadata and snapshot directories.
     */
    private ImageGeoDatasetSettingParams settingParams;
    private ImageGeoDatasetTargetParams targetParams;
    /**
     * The snapshot mosaic belonging to the target dataset; prepareImport opens it in the target
     * workspace.
     */
    private IMosaicDataset snapshotMosaicDataset;
    /**
     * The shared business snapshot mosaic; prepareImport opens it in the system database.
     */
    private IMosaicDataset businessSnapshotDataset;
    /**
     * Footprint polygon of the current item in the coordinates read from its metadata; getMetaData
     * replaces it for every item.
     */
    private IGeometry currentDataGeometry;
    /**
     * Path of the current item's snapshot image, resolved by getSnapshotFile; opened for
     * projection, for mosaic loading and for thumbnails.
     */
    private String snapshotFile;
    private Long currentDataId;

    /**
     * Field values written to the item's row in the business mosaic. getMetaData replaces the
     * whole map per item, then writeMetaData adds the data id, size and name to it.
     */
    private Map<String, Object> businessValues = new HashMap<String, Object>(0);
    protected ImageDatasetService imageDatasetService;
    protected ThumbService thumbService;

    /**
     * Both services are fetched from the Spring context at construction time, so a plugin instance
     * can only be built once that context is available.
     */
    public ImageGeoDatasetImportPlugin() {
        imageDatasetService = SpringContextUtil.getBean(ImageDatasetService.class);
        thumbService = SpringContextUtil.getBean(ThumbService.class);
    }

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        // The base class is initialized first, which supplies fileModelService and
        // dataSourceManager used below.
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        targetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetTargetParams.class);
        dataPackage = fileModelService.getDataPackage(settingParams.fileModelId);
        fileStorage = dataSourceManager.getDataSourceDetail(settingParams.serviceId);

        if (fileStorage == null)
            throw new RuntimeException("获取存储节点失败！");
        // The check is substring containment, not a prefix test: storage URL "/data/img" accepts
        // source folder "/data/img/batch1". fileStorage must be checked for null first because
        // getUrl is called on it here.
        if (!settingParams.sourceFolderPath.contains(fileStorage.getUrl()))
            throw new RuntimeException("数据位置与存储节点不匹配！");

        dataPath = settingParams.sourceFolderPath;
    }

    @Override
    public void scanData() {
        //获取目标数据集
        datumDataset = datumDatabaseService.getDatasetDetail(targetParams.datasetId);
        // Fails with an exception before the base scan runs when the dataset id does not resolve.
        if (datumDataset == null)
            throw new RuntimeException("打开目标数据集失败！");

        super.scanData();
    }

    /**
     * Opens the target workspace and both mosaic datasets; must run before executeImport and
     * importFinised, which use them. Any exception is logged and returned as a failed
     * ExecuteResult carrying the exception message instead of being thrown.
     */
    public ExecuteResult prepareImport() {
        try {
            ExecuteResult executeResult = openDatumDataset(targetParams.datasetId);
            // The snapshot mosaic name is derived from the target dataset's name by
            // ImageDatasetService; a null result is reported as a failure.
            snapshotMosaicDataset = targetWorkspace.openMosaicDataset(imageDatasetService.getSnapshotDatasetName(datumDataset.getName()));
            if (snapshotMosaicDataset == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("打开快视图镶嵌数据集失败！");
                return executeResult;
            }
            DatabaseDTO systemDatabase = dataSourceManager.getSystemDataSourceDetail();
            IFeatureWorkspace sysWorkspace = GeoDatabaseUtil.openGeoDatabase(systemDatabase);
            // The business mosaic is opened in a separate workspace built from the system data
            // source, not the target workspace.
            businessSnapshotDataset = sysWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            if (businessSnapshotDataset == null) {
                executeResult.setSuccess(false);
                executeResult.setErrorMessage("打开快视图业务镶嵌数据集失败！");
                return executeResult;
            }
            return executeResult;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new ExecuteResult(ex.getMessage());
        }
    }

    @Override
    protected boolean writeMetaData(long dataId, Map<String, Object> metaRow, DmFileData fileData, RefObject<String> errorMsg) {
        // The id is kept in a field so getDefaultValues can put it on the snapshot mosaic row
        // later in executeImport.
        currentDataId = dataId;
        businessValues.put("F_DATAID", currentDataId);
        businessValues.put("F_DATASIZE", metaRow.get("F_DATASIZE"));
        businessValues.put("F_DATANAME", metaRow.get("数据名称"));
        // Thumbnails are made before the base metadata write; addThumb only logs its own failures,
        // so a bad snapshot image does not stop the write.
        addThumb(dataId);
        return super.writeMetaData(dataId, metaRow, fileData, errorMsg);
    }

    /**
     * Finds the metadata file, parses it, and returns only the entries whose key matches a field
     * of the target dataset. It also sets currentDataGeometry, businessValues and snapshotFile for
     * the current item. Any failure is logged and rethrown as a RuntimeException.
     */
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        Map<String, Object> contents = new HashMap<>(0);
        try {
            String metaDataFile = "";
            String metaDataDir = settingParams.metaDataDir;
            //优先读取单独目录下元数据文件
            if (!StringUtil.isEmptyOrWhiteSpace(metaDataDir)) {
                String[] extensions = new String[]{".txt", ".TXT"};
                // Each extension is tried as a flat file and then in a subfolder named after the
                // item. For data name "A1" under "/meta" the order is /meta/A1.txt,
                // /meta/A1/A1.txt, /meta/A1.TXT, /meta/A1/A1.TXT, and the first existing one wins.
                for (String extension : extensions) {
                    if (Paths.get(metaDataDir, fileData.getDataName() + extension).toFile().exists()) {
                        metaDataFile = Paths.get(metaDataDir, fileData.getDataName() + extension).toString();
                        break;
                    }
                    if (Paths.get(metaDataDir, fileData.getDataName(), fileData.getDataName() + extension).toFile().exists()) {
                        metaDataFile = Paths.get(metaDataDir, fileData.getDataName(), fileData.getDataName() + extension).toString();
                        break;
                    }
                }
            }
            //未在单独目录找到元数据文件，从扫描目录中读取
            if (StringUtil.isEmptyOrWhiteSpace(metaDataFile)) {
                List<FileDataUnit> lstFile = fileData.getFiles();
                // Fallback: the first scanned file unit whose properties contain "CKMetaFile"; if
                // there is none, the lookup fails.
                FileDataUnit metaFile = ListUtil.find(lstFile, (f) -> f.getProperties() != null && f.getProperties().contains("CKMetaFile"));
                if (metaFile == null)
                    throw new RuntimeException("元数据文件不存在");
                metaDataFile = metaFile.getFileSourceLocation();
            }

            //读取元数据文件
            Map<String, String> meta = ImageMetaDataReader.readMeta(metaDataFile);
            currentDataGeometry = createGeometryFromMeta(meta);
            // businessValues is replaced before the null check below, so it already holds this
            // item's values even when the footprint could not be parsed.
            businessValues = getBusinessValues(meta);

            if (currentDataGeometry == null) {
                throw new RuntimeException("从元数据解析空间范围失败！");
            }

            //获取元数据字段值
            List<DatumFieldDTO> fieldList = datumDataset.getFields();
            // Spaces are removed from both keys and values, and keys are compared
            // case-insensitively with each field's name and then its alias. Example: key
            // "Satellite ID" becomes "SatelliteID", which matches a field aliased "satelliteid",
            // and value "AB 1" is stored as "AB1" under the field's real name. Keys matching no
            // field are dropped, and the first matching field wins.
            for (String key : meta.keySet()) {
                String matchKey = key.replace(" ", "");
                String matchValue = meta.get(key) == null ? null : meta.get(key).replace(" ", "");
                for (DatumFieldDTO field : fieldList) {
                    if (matchKey.equalsIgnoreCase(field.getName())
                            || matchKey.equalsIgnoreCase(field.getAliasName())) {
                        contents.put(field.getName(), matchValue);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The message goes to the per-item import log before the exception is rethrown to the
            // caller.
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
        // Resolved outside the try, so a missing snapshot throws its own exception, raised by
        // getSnapshotFile.
        snapshotFile = getSnapshotFile(fileData);
        return contents;
    }

    /**
     * 返回实际范围
     */
    protected IGeometry getMetaGeometry(Map<String, Object> metadata, DmFileData fileData) {
        // The snapshot is opened only to read its spatial reference, which is used as the source
        // reference of the metadata footprint. It is closed in the finally block.
        IRasterDataset sourceRasterDataset = openRasterDataset(snapshotFile);
        if (sourceRasterDataset == null) {
            throw new RuntimeException("快试图打开失败！");
        }
        try {
            ISpatialReferenceSystem srcSp = sourceRasterDataset.getRasterInfo().getSpatialReferenceSystem();
            //将元数据范围投影到目标坐标系
            return currentDataGeometry.projectToCopy(srcSp, this.targetFc.getSpatialReferenceSystem());
        } finally {
            sourceRasterDataset.closeRaster();
        }
    }

    /**
     * Runs the base import first and only touches the mosaics when that succeeded. The footprint
     * is projected separately into each mosaic's own reference system. An exception marks the item
     * failed with fail count 1, but a failed result from addRasterToMosaicDataset does not change
     * the returned detail.
     */
    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        ExecuteResultDetail executeResultDetail = super.executeImport(importData);
        if (executeResultDetail.getSuccess()) {
            IRasterDataset sourceRasterDataset = null;
            try {
                sourceRasterDataset = openRasterDataset(snapshotFile);
                if (sourceRasterDataset == null) {
                    executeResultDetail.setSuccess(false);
                    executeResultDetail.setFailCount(1L);
                    executeResultDetail.setErrorMessage(snapshotFile + " 打开失败！");
                    onImportDataLog(executeResultDetail.getErrorMessage());
                    return executeResultDetail;
                }

                //设置snapshot范围
                ISpatialReferenceSystem srcSp = sourceRasterDataset.getRasterInfo().getSpatialReferenceSystem();
                IGeometry snapshotGeometry = currentDataGeometry.projectToCopy(srcSp, snapshotMosaicDataset.getSpatialReferenceSystem());
                //设置业务子集范围
                IGeometry businessSnapshotGeometry = currentDataGeometry.projectToCopy(srcSp, businessSnapshotDataset.getSpatialReferenceSystem());

                Map<String, Object> defaultValues = getDefaultValues();
                // The snapshot mosaic row gets the frame code, import time and data id, while the
                // business mosaic row gets businessValues. Both calls pass overWrite=true, so the
                // duplicate check never skips a load.
                ExecuteResult executeResult = addRasterToMosaicDataset(snapshotMosaicDataset, sourceRasterDataset,
                        true, defaultValues, snapshotGeometry);
                addRasterToMosaicDataset(businessSnapshotDataset, sourceRasterDataset,
                        true, businessValues, businessSnapshotGeometry);
                // Only the snapshot mosaic's result is written to the log.
                if (executeResult.getSuccess())
                    onImportDataLog("快试图入库成功！");
                else
                    onImportDataLog("快试图入库失败！" + executeResult.getErrorMessage());

                sourceRasterDataset.closeRaster();
            } catch (Exception e) {
                // The raster is closed here as well, because on an exception the close after the
                // mosaic loads is never reached.
                if (sourceRasterDataset != null)
                    sourceRasterDataset.closeRaster();
                executeResultDetail.setSuccess(false);
                executeResultDetail.setFailCount(1L);
                executeResultDetail.setErrorMessage("快视图入库失败！");
                onImportDataLog(executeResultDetail.getErrorMessage());
            }
        }
        return executeResultDetail;
    }

    @Override
    public void importFinised() {
        super.importFinised();
        try {
            //追加镶嵌数据集完整性检查
            if (targetWorkspace == null || snapshotMosaicDataset == null) {
                return;
            }
            //同步快视图范围
            updateMosaicExtent();
            //发布快视图镶嵌服务
            publishMosaicService();
        } catch (Exception e) {
            log.error("入库后操作异常", e);
            onImportTaskLog(e.getMessage());
        }
    }

    /**
     * Loads the dataset record, opens its spatial database as targetWorkspace, and opens either a
     * feature class (targetFc) or a mosaic dataset (mosaicDataset) according to the image dataset
     * type. Failures are returned as an unsuccessful result rather than thrown.
     */
    protected ExecuteResult openDatumDataset(String datasetId) {
        ExecuteResult result = new ExecuteResult();

        datumDataset = datumDatabaseService.getDatasetDetail(datasetId);
        if (datumDataset == null) {
            result.setSuccess(false);
            result.setErrorMessage("打开目标数据集失败！");
            return result;
        }

        DatumDatabaseDTO dataSource = (DatumDatabaseDTO) datumDataset.getDataSource();
        // The spatial database is looked up by the key of the datum data source's geo database
        // reference.
        DataSourceDTO geoDatabase = geoDatabaseService.getDatabaseDetail(dataSource.getGeoDatabase().getKey());

        //打开空间数据库
        targetWorkspace = GeoDatabaseUtil.openGeoDatabase(geoDatabase);
        if (targetWorkspace == null) {
            result.setSuccess(false);
            result.setErrorMessage("打开空间数据库失败！");
            return result;
        }

        //数据集类型
        ImageDatasetTypeEnum datasetType = ImageDatasetTypeEnum.getByValue(datumDataset.getDatumType());

        // The DTO's datum type is overwritten with the matching generic datum type, so later reads
        // of getDatumType see the generic value, not the image one. Any other image type ends with
        // a failed result.
        switch (datasetType) {
            case GeoImageDataset:
                targetFc = targetWorkspace.openFeatureClass(datumDataset.getName());
                datumDataset.setDatumType(DatumDatasetTypeEnum.GeoDatumDataset.getValue());
                break;
            case GeoMosaicImageDataset:
                mosaicDataset = targetWorkspace.openMosaicDataset(datumDataset.getName());
                datumDataset.setDatumType(DatumDatasetTypeEnum.GeoMosaicDatumDataset.getValue());
                break;
            default:
                result.setSuccess(false);
                result.setErrorMessage("不支持的影像数据类型：");
                return result;
        }

        return result;
    }

    /**
     * 从元数据中读取影像的四至范围
     */
    private IGeometry createGeometryFromMeta(Map<String, String> meta) {
        try {
            double leftTopX = Double.parseDouble(meta.get("图像左上角经度"));
            double leftTopY = Double.parseDouble(meta.get("图像左上角纬度"));
            double rightTopX = Double.parseDouble(meta.get("图像右上角经度"));
            double rightTopY = Double.parseDouble(meta.get("图像右上角纬度"));
            double leftBottomX = Double.parseDouble(meta.get("图像左下角经度"));
            double leftBottomY = Double.parseDouble(meta.get("图像左下角纬度"));
            double rightBottomX = Double.parseDouble(meta.get("图像右下角经度"));
            double rightBottomY = Double.parseDouble(meta.get("图像右下角纬度"));
            return GeometryFunc.createGeometry(
                    String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))",
                            leftBottomX, leftBottomY,
                            leftTopX, leftTopY,
                            rightTopX, rightTopY,
                            rightBottomX, rightBottomY,
                            leftBottomX, leftBottomY));
        } catch (Exception e) {
            onImportTaskLog(e.getMessage());
            return null;
        }
    }

    /**
     * 获取快视图文件路径
     */
    private String getSnapshotFile(DmFileData fileData) {
        try {
            String snapshotFile = "";
            String snapshotDir = settingParams.snapshotDir;
            //优先读取单独目录下快视图文件
            if (!StringUtil.isEmptyOrWhiteSpace(snapshotDir)) {
                String[] extensions = new String[]{".tif", ".TIF", ".png", ".PNG", ".jpg", ".JPG"};
                // Extensions are tried in order, flat file before subfolder for each one, so if
                // both /snap/A1.png and /snap/A1.tif exist, the .tif is chosen.
                for (String extension : extensions) {
                    if (Paths.get(snapshotDir, fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName() + extension).toString();
                        break;
                    }
                    if (Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toString();
                        break;
                    }
                }
            }
            //未在单独快视图目录找到，从扫描目录中读取
            if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)) {
                List<FileDataUnit> lstFile = fileData.getFiles();
                // Fallback: the first scanned file unit whose properties contain "Snapshot".
                FileDataUnit metaFile = ListUtil.find(lstFile, (f) -> f.getProperties() != null && f.getProperties().contains("Snapshot"));
                if (metaFile == null) {
                    throw new RuntimeException("未扫描到快视图文件！");
                }
                snapshotFile = metaFile.getFileSourceLocation();
            }
            // The existence check applies to both sources, including a path taken from the scanned
            // file list.
            if (!FileUtil.isFileExsit(snapshotFile)) {
                throw new RuntimeException("快视图文件不存在！");
            }
            return snapshotFile;
        } catch (Exception e) {
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
    }

    /**
     * 将栅格数据加入镶嵌集
     */
    protected ExecuteResult addRasterToMosaicDataset(IMosaicDataset targetMosaicDataset, IRasterDataset sourceRasterDataset, boolean overWrite, Map<String, Object> defaultValues, IGeometry geometry) {
        ExecuteResult result = new ExecuteResult();
        String srcRasterPath = sourceRasterDataset.getRasterInfo().getRasterPath();
        IFeatureCursor pCursor = null;

        try {
            IFeatureClass pFeatureClass = targetMosaicDataset.getCatalog();

            //检查是否存在重复数据
            String whereClause = "urihash = '" + srcRasterPath.replace("'", "''") + "'";
            IQueryFilter filterProp = new QueryFilter();
            filterProp.setWhereClause(whereClause);
            // With overWrite=true the condition short-circuits, so featureCount is not queried.
            // With overWrite=false an existing row makes the method return success without loading
            // anything.
            if (!overWrite && pFeatureClass.featureCount(filterProp) > 0) {
                result.setSuccess(true);
                result.setErrorMessage("存在重复数据，跳过不入库！");
                onImportDataLog(result.getErrorMessage());
                return result;
            }

            //入库
            Date startTime = new Date();
            boolean isValid = targetMosaicDataset.addRaster(sourceRasterDataset, geometry, true);
            if (!isValid) {
                result.setSuccess(false);
                result.setErrorMessage("写入栅格数据失败");
                onImportDataLog(result.getErrorMessage());
                return result;
            }

            //追加字典值
            if (defaultValues != null && defaultValues.size() > 0) {
                // The same urihash filter finds the row just added, and only the first row
                // returned is updated.
                pCursor = pFeatureClass.updateFeature(filterProp);
                IFeature feature = pCursor.nextFeature();
                if (feature != null) {
                    for (String defaultKey : defaultValues.keySet()) {
                        // Keys with no field of that name (index -1) are skipped without error.
                        int fieldIndex = pCursor.getFields().findFieldIndex(defaultKey);
                        if (fieldIndex > -1) {
                            feature.setValue(fieldIndex, defaultValues.get(defaultKey));
                        }
                    }
                    pCursor.updateFeature(feature);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage("未读取到入库后的栅格数据");
                    onImportDataLog(result.getErrorMessage());
                    return result;
                }
            }

            onImportDataLog("入库成功，用时：" + DateTimeUtil.getTimeIntervalStr(startTime, new Date()));
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error(srcRasterPath + " 导入失败", e);
            onImportDataLog(srcRasterPath + " 导入失败:" + e.getMessage());
            result.setSuccess(false);
            result.setErrorMessage(" 导入失败:" + e.getMessage());
            return result;
        } finally {
            if (pCursor != null)
                pCursor.release();
        }
    }

    /**
     * 从文件路径打开栅格数据集IRasterDataset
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
     * 获取默认值
     */
    protected Map<String, Object> getDefaultValues() {
        Map<String, Object> defaultValues = new HashMap<>();
        defaultValues.put("f_frame", this.currentImportUnit.getCode().toUpperCase());
        defaultValues.put("f_importtime", new Date());
        defaultValues.put("F_DATAID", currentDataId);
        return defaultValues;
    }

    /**
     * Keys missing from the metadata are stored as null. Cloud cover is always 0. F_DATAID holds
     * whatever currentDataId has at call time; writeMetaData overwrites it with the current item's
     * id.
     */
    private Map<String, Object> getBusinessValues(Map<String, String> meta) {
        Map<String, Object> values = new HashMap<>();
        //获取元数据字段值
        values.put("f_satellite", meta.get("卫星标识"));
        values.put("f_sensor", meta.get("传感器标识"));
        values.put("f_product_time", meta.get("影像获取日期"));
        values.put("f_cloud", 0);
        values.put("f_image_dataset_id", targetParams.datasetId);
        values.put("F_DATAID", currentDataId);
        return values;
    }

    /**
     * 更新范围
     */
    protected void updateMosaicExtent() {
        snapshotMosaicDataset.changeExtent(this.targetFc.getExtent());
        snapshotMosaicDataset.calculateCellSizeRanges();
        businessSnapshotDataset.updateExtent();
        businessSnapshotDataset.calculateCellSizeRanges();
    }

    /**
     * 发布服务
     */
    protected void publishMosaicService() {
        try {
            // The service name is the pinyin form of the snapshot mosaic name, cut to its first 60
            // characters, so a 75-character result keeps characters 0 to 59.
            String serviceName = PinyinUtil.convertToPinYin(snapshotMosaicDataset.getName());
            if (serviceName.length() > 60)
                serviceName = serviceName.substring(0, 60);
            IMEServiceCreateDTO serviceCreateDTO = new IMEServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(imageDatasetService.getSnapshotDatasetId(datumDataset.getGeoDatasetId()));
            renderIndexService.createRasterRenderIndex(serviceCreateDTO, false);

            IMEServiceCreateDTO businessSnapshotServiceCreateDTO = new IMEServiceCreateDTO();
            businessSnapshotServiceCreateDTO.setServiceName(imageDatasetService.getBusinessSnapshotDatasetName());
            businessSnapshotServiceCreateDTO.setDatasetId(imageDatasetService.getBusinessSnapshotDatasetId());
            // Both index creations share one try, so a failure on the snapshot index also skips
            // the business index. The error is logged, not thrown.
            renderIndexService.createRasterRenderIndex(businessSnapshotServiceCreateDTO, true);
        } catch (Exception e) {
            log.error(snapshotMosaicDataset.getName() + "快视图栅格服务发布失败", e);
            onImportTaskLog(snapshotMosaicDataset.getName() + "快视图栅格渲染索引创建失败，" + e.getMessage());
        }
    }

    /**
     * 读取快视图，采集缩略图；
     */
    private void addThumb(long dataId) {
        //需要采集64*64，128*128和256*256的缩略图
        int[] sizeArray = new int[]{64, 128, 256};
        try {
            File srcFile = new File(snapshotFile);
            // ImageIO.read returns null when no installed reader handles the format; the
            // NullPointerException that follows ends up in the catch below.
            Image srcImage = ImageIO.read(srcFile);
            for (int size : sizeArray) {
                ThumbCreateDTO createDTO = new ThumbCreateDTO();
                createDTO.setSize(size);
                createDTO.setDataId(dataId);
                //强制改变大小
                BufferedImage thumb = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                thumb.getGraphics().drawImage(srcImage.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", outputStream);
                createDTO.setImage(outputStream.toByteArray());
                outputStream.close();
                //保存到数据库
                thumbService.insertThumb(createDTO);
            }
        } catch (Exception e) {
            log.error(dataId + "拇指图采集失败！");
            onImportDataLog(dataId + "拇指图采集失败！");
        }
    }
}
