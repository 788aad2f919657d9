/*
 * Scheduled import of image data packages into a dataset. initialize parses the JSON source,
 * target and setting parameters, opens the scan and target storages and creates the metadata
 * plugin, so it must run before scanData. scanData scans one folder with the data package model
 * and hands a single import unit to onDataUnitScaned. onDataUnitScaned drops data whose main file
 * path already has a row in the auto-scan table and inserts rows for new paths, so a path seen
 * once is skipped on later runs. During import, uploadFileData marks the row with the new data id
 * and may copy files to the target storage, insertFileData registers the record with locations
 * relative to the storage URL, and data that fails is copied to a failure folder.
 */
package com.garralin.imagedb.dataset.plugin;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.ScanFileResultParam;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.imagedb.dataset.dao.ImgAutoScanDatumDao;
import com.garralin.imagedb.dataset.entity.ImgAutoScanDatum;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginManager;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.data.ImportDatum;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageDatasetScheduleImportPlugin extends ImageDatasetImportPlugin {
    /**
     * Looked up from the Spring context when the plugin object is constructed, so the context must
     * already be running at that point.
     */
    protected ImgAutoScanDatumDao imgAutoScanDatumDao = SpringContextUtil.getBean(ImgAutoScanDatumDao.class);

    /**
     * Root where data is looked for, set during initialize and used as the source folder when none
     * is configured.
     */
    protected IFileset autoImportDir;

    /**
     * Storage node that receives the data; its key becomes the server id of registered records and
     * its URL length is the prefix cut from stored locations.
     */
    protected DataSourceDTO targetFileStorage = null;
    /**
     * Opened on the key of targetFileStorage and used to write uploaded copies.
     */
    protected IFileStorage uploadFileStorage;
    protected ImpTaskCreateDTO createDTO;

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        allowEmptyTask = true;

        sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
        // Only the Delete duplicate strategy turns on deleteRepeatedData; any other or unknown
        // value leaves it false.
        deleteRepeatedData = (DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete);

        settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        targetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetTargetParams.class);

        // getImageDataAutoImportPath reads targetParams and settingParams, so both must be parsed
        // first; it may also replace settingParams.serviceId and sets fileStorage and
        // scanFileStorage.
        autoImportDir = getImageDataAutoImportPath();
        // An empty or blank source folder falls back to the auto-import root.
        if (StringUtil.isEmptyOrWhiteSpace(settingParams.sourceFolderPath)) {
            settingParams.sourceFolderPath = autoImportDir.getFullPath();
        }

        dataPackage = fileModelService.getDataPackage(settingParams.fileModelId);

        // When not uploading, serviceId may have been replaced by srcServiceId above, so the
        // target node is then the same node the data was found on.
        targetFileStorage = dataSourceManager.getDataSourceDetail(settingParams.serviceId);
        if (targetFileStorage == null) {
            throw new RuntimeException("获取存储节点失败！");
        }

        // An explicit upload folder must contain the node URL, e.g. URL "/store" with folder
        // "/store/up"; later path building cuts URL-length characters off the front of paths built
        // under this folder.
        if (Boolean.TRUE.equals(settingParams.isUpload)
                && StringUtil.isNotEmpty(settingParams.uploadDir)
                && !settingParams.uploadDir.contains(targetFileStorage.getUrl())) {
            throw new RuntimeException("数据位置与存储节点不匹配！");
        }

        uploadFileStorage = fileStorageService.openFileStorage(targetFileStorage.getKey());

        // Folder that scanData passes to the package scan.
        dataPath = settingParams.sourceFolderPath;

        // The value is JSON read by getImageMetaPluginInfo; empty or blank is rejected before any
        // parsing.
        if (StringUtil.isEmptyOrWhiteSpace(settingParams.metaPluginInfo)) {
            throw new RuntimeException("请选择元数据解析插件");
        }

        // Any creation failure is logged with its cause and rethrown with a fixed message, so the
        // cause is visible only in the log.
        try {
            imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(
                    settingParams.getImageMetaPluginInfo(),
                    false);
        } catch (Exception ex) {
            log.error("元数据入库插件初始化失败！", ex);
            throw new RuntimeException("元数据入库插件初始化失败！");
        }
    }

    @Override
    public void scanData() {
        imageDataset = datumDatabaseService.getDatasetDetail(targetParams.datasetId);
        if (imageDataset == null) {
            throw new RuntimeException("打开目标数据集失败！");
        }

        // Compact package models are scanned without uncompressing, and hasCompact also disables
        // the validity check in the loop below.
        if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataPackage.setUncompress(false);
            hasCompact = true;
        }

        // A scan failure is only logged; the loop then uses whatever results the package holds.
        try {
            IFileset dataFile = scanFileStorage.getFile(dataPath);
            dataPackage.scanFile(dataFile, false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Name and code come from the folder's last name without extension; onDataUnitScaned
        // renames the unit afterwards.
        ImportUnit importUnit = new ImportUnit();
        importUnit.setName(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setCode(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setPath(dataPath);

        List<IImportData> importDataList = new ArrayList<>();
        List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
        for (ScanFileResultParam resultItem : scanFileResultParams) {
            // Results failing the validity check are skipped unless the model is compact.
            if (!hasCompact && !resultItem.getScanResult()) {
                log.error(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
                continue;
            }
            DmFileData fileData = resultItem.getData();

            // When data names repeat within one scan, the first wins and later ones are logged and
            // skipped; the linear search makes this quadratic in the number of results.
            if (importDataList.stream().anyMatch(c -> c.getName().equals(fileData.getDataName()))) {
                log.error(String.format("指定数据目录下数据包[%s]存在重复。", fileData.getDataName()));
                continue;
            }

            ImportDatum importDatum = new ImportDatum();
            importDatum.setName(fileData.getDataName());
            importDatum.setPath(resultItem.getMainFilePath());
            importDatum.setDatasetName(imageDataset.getName());
            // Circular reference detection is off so nested objects are written in full without
            // fastjson reference markers; onDataUnitScaned and copyToFailedCopyDir parse this JSON
            // back.
            importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));

            importDataList.add(importDatum);
        }

        // With nothing valid, no event is raised and the run ends quietly.
        if (importDataList.size() == 0) {
            return;
        }

        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);

        onDataUnitScaned(args);
    }

    @Override
    protected void onDataUnitScaned(ImportScanUnitEventArgs eventArgs) {
        // Iterates a copy because entries are removed from the event's own list inside the loop,
        // which would otherwise throw ConcurrentModificationException.
        List<IImportData> dataList = new ArrayList<>(eventArgs.getImportDataList());
        // Taken before removals so the log below reports how many were scanned.
        int count = eventArgs.getImportDataList().size();
        for (IImportData importData : dataList) {
            ImportDatum importDatum = (ImportDatum) importData;
            if (importDatum == null) continue;

            DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);

            // The key is the marked main file's source location, else the datum path; backslashes
            // become forward slashes so both spellings of one path hit the same row.
            FileDataUnit mainFile = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
            String dataPath = importDatum.getPath();
            if (mainFile != null) {
                dataPath = mainFile.getFileSourceLocation();
            }
            dataPath=dataPath.replace("\\", "/");
            // Any existing row drops the datum, whatever its check state; new paths are inserted
            // unchecked before import starts, so a later failed import still keeps the path from
            // being rescanned.
            ImgAutoScanDatum imgAutoScanDatum = imgAutoScanDatumDao.selectByPrimaryKey(dataPath);
            if ( imgAutoScanDatum== null) {
                imgAutoScanDatum = new ImgAutoScanDatum();
                imgAutoScanDatum.setDataPath(dataPath);
                imgAutoScanDatum.setDatasetId(targetParams.datasetId);
                imgAutoScanDatum.setServerId(settingParams.serviceId);
                imgAutoScanDatum.setCheckTime(new Date());
                imgAutoScanDatum.setCheckState(ConstantsValue.FALSE_VALUE);
                imgAutoScanDatum.setDataName(fileData.getDataName());

                imgAutoScanDatumDao.insert(imgAutoScanDatum);
            } else {
                eventArgs.getImportDataList().remove(importData);
            }
        }

        // If every datum was seen before, the run logs and stops without calling the base handler.
        if (eventArgs.getImportDataList().size() == 0) {
            log.error("共" + count + "份数据,均已被扫描！");
            return;
        }

        // The unit name carries the current time in pattern yyyyMMdd HH:mm:ss, so runs started in
        // different seconds get different names.
        eventArgs.getImportUnit().setName("自动归档_-" + DateUtil.format(new Date(), "yyyyMMdd HH:mm:ss"));

        super.onDataUnitScaned(eventArgs);
    }

    @Override
    protected boolean uploadFileData() {
        try {
            // The row is found by the same normalized main file path used in onDataUnitScaned,
            // then marked checked with currentDataId; a failure here is only logged and does not
            // stop the upload.
            FileDataUnit mainFile = ListUtil.find(currentFileData.getFiles(), FileDataUnit::isMainFile);
            if (mainFile != null) {
                String dataPath = mainFile.getFileSourceLocation();
                dataPath=dataPath.replace("\\", "/");
                ImgAutoScanDatum imgAutoScanDatum = imgAutoScanDatumDao.selectByPrimaryKey(dataPath);
                if (imgAutoScanDatum != null) {
                    imgAutoScanDatum.setDataId(currentDataId);
                    imgAutoScanDatum.setCheckState(ConstantsValue.TRUE_VALUE);

                    imgAutoScanDatumDao.updateByPrimaryKey(imgAutoScanDatum);
                }
            }
        } catch (Exception ex) {
            log.error("自动归档扫描路径记录更新失败！", ex);
        }

        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            String uploadDir = settingParams.uploadDir;
            // Without an explicit folder, files go under the node URL itself.
            if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) uploadDir = targetFileStorage.getUrl();

            List<FileDataUnit> files = currentFileData.getFiles();
            String mainPathDir = currentFileData.getSrcMainPath();
            for (FileDataUnit dataUnit : files) {
                // Files already under the local upload path are skipped, compared after
                // normalizing both to forward slashes.
                if(dataUnit.getFileSourceLocation().replace("\\", "/").startsWith(UploadPathConfig.getUploadPath().toString().replace("\\", "/"))) {
                    continue;
                }
                IFileset srcFileset = scanFileStorage.getFile(dataUnit.getFileSourceLocation());
                if (srcFileset == null) {
                    onImportDataLog(String.format("文件[%s]不存在。", dataUnit.getFileSourceLocation()));
                    continue;
                }

                // Each file keeps its place relative to the source main path: with main path
                // "/in/pkg" and file "/in/pkg/a/b.tif", the suffix "/a/b.tif" is joined to the
                // upload folder; this needs every file location to start with the main path.
                String targetPath = uploadFileStorage.combinePaths(uploadDir, dataUnit.getFileSourceLocation().substring(mainPathDir.length()));

                if (srcFileset.getIsDirectory()) {
                    uploadFileStorage.createDirectory(targetPath, "");
                } else {
                    uploadFileStorage.upload(srcFileset.openFileStream(), targetPath, true);
                }
            }

            // Both branches return true; missing source files are only logged.
            return true;
        } else return true;
    }

    @Override
    protected String insertFileData(DmFileData fileData) {
        String uploadDir = settingParams.uploadDir;
        if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) uploadDir = targetFileStorage.getUrl();
        String mainPathDir = fileData.getSrcMainPath();

        FileDataCreateDTO createDTO = new FileDataCreateDTO();
        createDTO.setDataName(fileData.getDataName());
        createDTO.setDatatype(fileData.getDatatype());
        createDTO.setDatumDatasetId(imageDataset.getId());
        createDTO.setServerId(targetFileStorage.getKey());
        createDTO.setRegisterUser(sourceParams.getImportUser());
        createDTO.setDataAmount(fileData.getDataAmount());
        createDTO.setFileModelId(dataPackage.getId());
        createDTO.setRealPkgName(fileData.getRealPkgName());
        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            // With upload the main path is derived from the upload folder, otherwise from
            // getFilePrePath, and either way backslashes become forward slashes.
            createDTO.setMainPath(getUploadFilePrePath(fileData, uploadDir, mainPathDir).replace("\\", "/"));
        } else {
            createDTO.setMainPath(getFilePrePath(fileData).replace("\\", "/"));
        }
        createDTO.setIsOnServer(true);
        createDTO.setSrcMainPath(fileData.getSrcMainPath().replace("\\", "/"));

        // Each unit's location is stored relative to the node URL: with URL "/store", upload
        // folder "/store/up", main path "/in/pkg" and file "/in/pkg/x.tif", Paths.get gives
        // "/store/up/x.tif" and cutting six characters leaves "/up/x.tif". Paths.get uses the
        // platform separator, and without upload the existing location must itself start with the
        // URL.
        for (FileDataUnit unit : fileData.getFiles()) {
            String serviceAddress = targetFileStorage.getUrl();
            String fileLocation;
            if (Boolean.TRUE.equals(settingParams.isUpload)) {
                fileLocation = Paths.get(uploadDir, unit.getFileSourceLocation().substring(mainPathDir.length())).toString();
                fileLocation = fileLocation.substring(serviceAddress.length());

                unit.setServerId(targetFileStorage.getKey());
            } else {
                fileLocation = unit.getFileLocation().substring(serviceAddress.length());
            }

            unit.setFileLocation(fileLocation);
        }
        // The units were changed in place above, so the record is created with the relative
        // locations.
        createDTO.setFiles(fileData.getFiles());

        String dataId = fileDataService.addFileData(createDTO);

        return dataId;
    }

    /**
     * Builds the record's main path under the upload folder, relative to the node URL.
     */
    protected String getUploadFilePrePath(DmFileData catalogData, String uploadDir, String mainPathDir) {
        String serviceAddress = targetFileStorage.getUrl();

        // Callers pass the data's own source main path, so the joined suffix is empty and the
        // result is the upload folder minus the URL prefix, e.g. "/store/up" with URL "/store"
        // gives "/up".
        String storagePath = Paths.get(uploadDir, catalogData.getSrcMainPath().substring(mainPathDir.length())).toString();
        storagePath = storagePath.substring(serviceAddress.length());

        // When the package includes its root folder, a trailing separator is dropped first and the
        // path is then reduced with FileUtil.getDirectoryName.
        if (catalogData.getContainsRootFolder() != null
                && catalogData.getContainsRootFolder().equals(ConstantsValue.TRUE_VALUE.longValue())) {
            if (storagePath.endsWith(File.separator)) {
                storagePath = storagePath.substring(0, storagePath.length() - 1);
            }
            storagePath = FileUtil.getDirectoryName(storagePath);
        }

        return storagePath;
    }

    @Override
    protected String getFilePrePath(DmFileData catalogData) {
        // Upload mode reuses the same default folder and main path as insertFileData, so both
        // produce the same prefix.
        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            String uploadDir = settingParams.uploadDir;
            if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) uploadDir = targetFileStorage.getUrl();
            String mainPathDir = catalogData.getSrcMainPath();

            return getUploadFilePrePath(catalogData, uploadDir, mainPathDir);
        } else {
            return super.getFilePrePath(catalogData);
        }
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        try {
           // An unsuccessful result or an exception copies the data to the failure folder; the
           // exception is then rethrown wrapped with its own message.
           ExecuteResultDetail resultDetail=super.executeImport(importData);
           if(!resultDetail.getSuccess()) {
               copyToFailedCopyDir(importData);
           }
            return resultDetail;
        } catch (Exception ex) {
            copyToFailedCopyDir(importData);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void importFinised(IImportUnit importUnit) {
        super.importFinised();
    }

    @Override
    public void importFinised() {
        log.info("入库结束。");
    }

    /**
     * Finds the datum by id and copies its files into the failure folder, keeping each file's
     * place relative to the main path as the upload does; nothing happens when the datum or its
     * file data is missing or no folder is set.
     */
    private void copyToFailedCopyDir(IImportData importData) {
        ImportDatum importDatum = ImportDatum.getImportData(importData.getId());
        if (importDatum == null || importDatum.getFileData() == null) {
            return;
        }

        if (StringUtil.isEmptyOrWhiteSpace(settingParams.failedCopyDir)) {
            onImportDataLog("未设置失败数据存储位置，不拷贝失败数据！");
            return;
        }

        // The storage is chosen from the failure folder path itself, and the folder is created
        // when it does not exist yet.
        IFileStorage failedFileStorage = fileStorageService.openFileStorageByFilePath(settingParams.failedCopyDir);
        IFileset uploadDir = failedFileStorage.getFile(settingParams.failedCopyDir);
        if (uploadDir == null) {
            failedFileStorage.createDirectory(settingParams.failedCopyDir, "");
        }

        DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);
        String mainPathDir = fileData.getSrcMainPath();
        for (FileDataUnit unit : fileData.getFiles()) {
            IFileset srcFileset = scanFileStorage.getFile(unit.getFileSourceLocation());
            if (srcFileset == null) {
                onImportDataLog(String.format("源文件%s不存在！", unit.getFileSourceLocation()));
                continue;
            }

            String targetPath = failedFileStorage.combinePaths(settingParams.failedCopyDir, unit.getFileSourceLocation().substring(mainPathDir.length()));
            if (srcFileset.getIsDirectory()) {
                failedFileStorage.createDirectory(targetPath, "");
            } else {
                failedFileStorage.upload(srcFileset.openFileStream(), targetPath, true);
            }
        }
    }

    /**
     * With a source node id, scanning uses that node and starts at its URL; otherwise a local
     * folder named by the property project.image-data-auto-import-path, defaulting to
     * "image_auto_import" relative to the working directory, is created if missing, with a
     * creation failure only logged.
     */
    private IFileset getImageDataAutoImportPath() {
        if (StringUtil.isNotEmpty(targetParams.srcServiceId)) {
            //如果是自动查找，则数据位置和存储节点一致
            if (!Boolean.TRUE.equals(settingParams.isUpload)) {
                // Without upload the data stays where it was found, so that node also becomes the
                // target node.
                settingParams.serviceId = targetParams.srcServiceId;
            }

            fileStorage = dataSourceManager.getDataSourceDetail(targetParams.srcServiceId);
            if (fileStorage == null) {
                throw new RuntimeException("获取存储节点失败！");
            }

            scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());

            return scanFileStorage.getFile(fileStorage.getUrl());
        } else {
            Path autoImportPath = Paths.get(EnvironmentConfig.getProperty("project.image-data-auto-import-path", "image_auto_import"));
            try {
                File file = autoImportPath.toFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception e) {
                log.error("自动扫描入库目录创建失败", e);
            }
            DirectoryFileStorage directoryFileStorage = new DirectoryFileStorage(autoImportPath.toString(), "", "");

            return directoryFileStorage.getFile(autoImportPath.toString());
        }
    }
}
