/*
 * Runs a scheduled scan-and-import of image data into one target dataset. initialize must run
 * first: it parses the JSON parameters, resolves the scan folder, the source and target storage
 * nodes, and the metadata plugin. scanData then scans that folder with the data package model and
 * builds one import unit from the valid, non-duplicate results. onDataUnitScaned drops any datum
 * whose normalized main-file path is already in the ImgAutoScanDatum table, and records the new
 * ones. During import, uploadFileData marks each record done and can copy the files to the target
 * storage, while insertFileData registers the data with storage-relative paths. Failed imports are
 * copied to failedCopyDir.
 */
package com.garralin.imagedb.input.plugin;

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
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.imagedb.input.dao.ImgAutoScanDatumDao;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.entity.ImgAutoScanDatum;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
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

/***
 @Description: 影像数据集定时扫描插件
 */
public class ImageDatasetScheduleImportPlugin extends ImageDatasetImportPlugin {
    /**
     * Looked up from the Spring context when the plugin is constructed. Its rows are keyed by the
     * slash-normalized main-file path, so each scanned datum is recognized on later runs.
     */
    protected ImgAutoScanDatumDao imgAutoScanDatumDao = SpringContextUtil.getBean(ImgAutoScanDatumDao.class);

    //自动归档目录
    protected IFileset autoImportDir;

    //迁移数据存储节点
    protected DataSourceDTO targetFileStorage = null;

    /**
     * Opened in initialize from the target storage node's key. uploadFileData and copyDirectory
     * write migrated files through it.
     */
    protected IFileStorage uploadFileStorage;

    protected ImpTaskCreateDTO createDTO;

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        this.allowEmptyTask = true;
        sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
        // Repeated data are deleted only when the strategy value maps to Delete.
        deleteRepeatedData = DataDuplicateStrategyEnum.getByValue(sourceParams.getDataDuplicateStrategy()) == DataDuplicateStrategyEnum.Delete;
        settingParams = JSONObject.parseObject(settingParamsStr, ImageGeoDatasetSettingParams.class);
        targetParams = JSONObject.parseObject(targetParamsStr, ImageGeoDatasetTargetParams.class);
        // A non-empty source node id in the settings overrides the one in the target parameters
        // before getImageDataAutoImportPath reads it.
        if(StringUtil.isNotEmpty(settingParams.srcServiceId)){
            targetParams.srcServiceId = settingParams.srcServiceId;
        }
        //自动归档目录
        autoImportDir = getImageDataAutoImportPath();
        // A blank scan path falls back to the full path of the auto-import folder.
        if(StringUtil.isEmptyOrWhiteSpace(settingParams.sourceFolderPath)){
            settingParams.sourceFolderPath = autoImportDir.getFullPath();
        }
        //数据结构树
        dataPackage = fileModelService.getDataPackage(targetParams.fileModelId);
        //文件迁移参数
        targetFileStorage = dataSourceManager.getDataSourceDetail(settingParams.serviceId);
        if (targetFileStorage == null) {
            throw new RuntimeException("获取存储节点失败！");
        }
        // When migrating to an explicit folder, that folder must contain the node URL as a
        // substring. For example, URL "/data/store" with folder "/data/store/img" passes.
        if (Boolean.TRUE.equals(settingParams.isUpload)
                && StringUtil.isNotEmpty(settingParams.uploadDir)
                && !settingParams.uploadDir.contains(targetFileStorage.getUrl())) {
            throw new RuntimeException("迁移数据位置与迁移存储节点不匹配！");
        }
        //扫描路径不能是迁移路径的父路径
        if(Boolean.TRUE.equals(settingParams.isUpload)){
            String uploadDir = settingParams.uploadDir;
            if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) {
                uploadDir = targetFileStorage.getUrl();
            }
            // This is a plain string prefix test. With scan path "/data/scan", an upload folder of
            // "/data/scan/out" is rejected, because migrated copies would sit inside the scanned
            // tree.
            if(uploadDir.startsWith(settingParams.sourceFolderPath)){
                throw new RuntimeException("扫描路径不能是迁移路径的父路径，请重新设置参数！");
            }
        }
        uploadFileStorage = fileStorageService.openFileStorage(targetFileStorage.getKey());
        //扫描数据全路径
        dataPath = settingParams.sourceFolderPath;
        //获取元数据解析插件
        if (StringUtil.isEmptyOrWhiteSpace(targetParams.metaPluginInfo)) {
            throw new RuntimeException("请选择元数据解析插件");
        }
        try {
            MetaPluginInfo pluginInfo = targetParams.getImageMetaPluginInfo();
            // Without a class name, the plugin is built from a stored configuration fetched by its
            // config file. Otherwise it is built straight from the parsed info.
            if (StringUtil.isEmptyOrWhiteSpace(pluginInfo.getPluginClassName())) {
                ImageMetaPluginDTO metaPluginDTO = imageMetaPluginService.getDetail(pluginInfo.getConfigFile());
                imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(metaPluginDTO);
            } else {
                imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(targetParams.getImageMetaPluginInfo());
            }
        } catch (Exception e) {
            // The cause is only logged. The thrown exception carries a fixed message.
            log.error("元数据入库插件初始化失败！", e);
            throw new RuntimeException("元数据入库插件初始化失败！");
        }
    }

    @Override
    public void scanData() {
        //目标数据集
        imageDataset = datumDatabaseService.getDatasetDetail(targetParams.datasetId);
        if (imageDataset == null) {
            throw new RuntimeException("打开目标数据集失败！");
        }
        //构建数据包
        if (dataPackage.getDataKeyObject().getNodeType() == FileModelNodeTypeEnum.CompactPackage.getValue()) {
            dataPackage.setUncompress(false);
            hasCompact = true;
        }
        // A scan failure is only logged. The loop then uses whatever results the package holds,
        // which may be none.
        try {
            IFileset dataFile = scanFileStorage.getFile(dataPath);
            dataPackage.scanFile(dataFile, false);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        //数据加入导入单元
        ImportUnit importUnit = new ImportUnit();
        // Name and code come from the folder's file name without extension. onDataUnitScaned
        // replaces the name later.
        importUnit.setName(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setCode(FileUtil.getFileNameWithoutExtension(dataPath));
        importUnit.setPath(dataPath);
        List<IImportData> importDataList = new ArrayList<>();
        List<ScanFileResultParam> scanFileResultParams = dataPackage.getScanFileResultParams();
        for (ScanFileResultParam resultItem : scanFileResultParams) {
            // Only non-compact packages are filtered by their scan result.
            if (!hasCompact && !resultItem.getScanResult()) {
                log.error(String.format("数据包[%s]有效性检查未通过。", resultItem.getMainFilePath()));
                continue;
            }
            DmFileData fileData = resultItem.getData();
            // Names are compared linearly against the list built so far, so the first datum with a
            // given name wins and later ones are only logged.
            if (importDataList.stream().anyMatch(c -> c.getName().equals(fileData.getDataName()))) {
                log.error(String.format("指定数据目录下数据包[%s]存在重复。", fileData.getDataName()));
                continue;
            }
            ImportDatum importDatum = new ImportDatum();
            importDatum.setName(fileData.getDataName());
            importDatum.setPath(resultItem.getMainFilePath());
            importDatum.setDatasetName(imageDataset.getName());
            // Circular-reference detection is off, so repeated objects are written out in full
            // rather than as references. onDataUnitScaned and copyToFailedCopyDir parse this JSON
            // back into DmFileData.
            importDatum.setFileData(JSONObject.toJSONString(fileData, SerializerFeature.DisableCircularReferenceDetect));
            importDataList.add(importDatum);
        }
        // With nothing to import, no records are written and the parent is not notified.
        if (importDataList.size() == 0) {
            return;
        }
        ImportScanUnitEventArgs args = new ImportScanUnitEventArgs(this, importUnit, importDataList);
        //扫描到一个目录，回调一下父类
        onDataUnitScaned(args);
    }

    @Override
    protected void onDataUnitScaned(ImportScanUnitEventArgs eventArgs) {
        // The loop walks a copy because it removes entries from the event's own list. Removing
        // from the list being iterated could throw. count keeps the original size for the log line
        // below.
        List<IImportData> dataList = new ArrayList<>(eventArgs.getImportDataList());
        int count = eventArgs.getImportDataList().size();
        for (IImportData importData : dataList) {
            ImportDatum importDatum = (ImportDatum) importData;
            if (importDatum == null) {
                continue;
            }
            DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);
            // The record key is the main file's source location, or the datum path when there is
            // no main file. Backslashes become slashes, so "D:\img\a.tif" is stored as
            // "D:/img/a.tif", matching the lookup in uploadFileData.
            FileDataUnit mainFile = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
            String dataPath = importDatum.getPath();
            //主数据路径
            if (mainFile != null) {
                dataPath = mainFile.getFileSourceLocation();
            }
            dataPath = dataPath.replace("\\", "/");
            ImgAutoScanDatum imgAutoScanDatum = imgAutoScanDatumDao.selectByPrimaryKey(dataPath);
            // A new path is inserted with check state FALSE_VALUE. Any existing record removes the
            // datum whatever its check state, so each path is offered for import once.
            if (imgAutoScanDatum == null) {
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
        // If every datum was already recorded, the unit is dropped before reaching the parent.
        if(eventArgs.getImportDataList().size() == 0){
            log.error("共" + count + "份数据,均已被扫描！");
            return;
        }
        // The unit name becomes a fixed prefix plus the current time in "yyyyMMdd HH:mm:ss"
        // format.
        eventArgs.getImportUnit().setName("自动归档_-" + DateUtil.format(new Date(), "yyyyMMdd HH:mm:ss"));
        super.onDataUnitScaned(eventArgs);
    }

    @Override
    protected boolean uploadFileData() {
        try {
            FileDataUnit mainFile = ListUtil.find(currentFileData.getFiles(), FileDataUnit::isMainFile);
            if (mainFile != null) {
                String dataPath = mainFile.getFileSourceLocation();
                dataPath = dataPath.replace("\\", "/");
                ImgAutoScanDatum imgAutoScanDatum = imgAutoScanDatumDao.selectByPrimaryKey(dataPath);
                if (imgAutoScanDatum != null) {
                    imgAutoScanDatum.setDataId(currentDataId);
                    imgAutoScanDatum.setCheckState(ConstantsValue.TRUE_VALUE);
                    imgAutoScanDatumDao.updateByPrimaryKey(imgAutoScanDatum);
                }
            }
        } catch (Exception e) {
            log.error("自动归档扫描路径记录更新失败！", e);
        }
        // Files are copied only when migration is on. A blank upload folder means the storage
        // node's root URL.
        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            String uploadDir = settingParams.uploadDir;
            if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) {
                uploadDir = targetFileStorage.getUrl();
            }
            List<FileDataUnit> files = currentFileData.getFiles();
            String mainPathDir = currentFileData.getSrcMainPath();
            for (FileDataUnit dataUnit : files) {
                //跳过上传目录下的文件
                if (dataUnit.getFileSourceLocation().replace("\\", "/").startsWith(UploadPathConfig.getUploadPath().toString().replace("\\", "/"))) {
                    continue;
                }
                IFileset srcFileset = scanFileStorage.getFile(dataUnit.getFileSourceLocation());
                if (srcFileset == null) {
                    onImportDataLog(String.format("文件[%s]不存在。", dataUnit.getFileSourceLocation()));
                    continue;
                }
                // The target is the upload folder plus the file path with the srcMainPath prefix
                // cut off. For srcMainPath "/scan/a" and file "/scan/a/b.tif", "/b.tif" is joined
                // to the upload folder. This assumes every location starts with srcMainPath.
                String targetPath = uploadFileStorage.combinePaths(uploadDir,
                        dataUnit.getFileSourceLocation().substring(mainPathDir.length()));
                // Directories are always created, but their contents are copied only for
                // FolderWithChildren entries.
                if (srcFileset.getIsDirectory()) {
                    uploadFileStorage.createDirectory(targetPath, "");
                    if (dataUnit.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                        copyDirectory(srcFileset, targetPath);
                    }
                } else {
                    uploadFileStorage.upload(srcFileset.openFileStream(), targetPath, true);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Recursively copies a directory tree into uploadFileStorage. Each subfolder is created under
     * its parent by name before recursing into the combined child path, and files are uploaded
     * with overwrite set.
     */
    protected void copyDirectory(IFileset srcFileset, String targetPath) {
        List<IFileset> files = srcFileset.listFiles();
        for (IFileset file : files) {
            String childPath = uploadFileStorage.combinePaths(targetPath, file.getName());
            if (file.getIsDirectory()) {
                uploadFileStorage.createDirectory(targetPath, file.getName());
                copyDirectory(file, childPath);
            } else {
                uploadFileStorage.upload(file.openFileStream(), childPath, true);
            }
        }
    }

    @Override
    protected String insertFileData(DmFileData fileData) {
        String uploadDir = settingParams.uploadDir;
        if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) {
            uploadDir = targetFileStorage.getUrl();
        }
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
        // With migration on, the main path points into the upload folder. Otherwise the plain main
        // path is used.
        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            //迁移数据路径
            createDTO.setMainPath(getUploadFilePrePath(fileData, uploadDir, mainPathDir).replace("\\", "/"));
        } else {
            createDTO.setMainPath(getFilePrePath(fileData).replace("\\", "/"));
        }
        createDTO.setIsOnServer(true);
        //原始数据路径
        createDTO.setSrcMainPath(fileData.getSrcMainPath().replace("\\", "/"));

        //处理文件分块的路径
        for (FileDataUnit unit : fileData.getFiles()) {
            String serviceAddress = targetFileStorage.getUrl();
            String fileLocation;
            if (Boolean.TRUE.equals(settingParams.isUpload)) {
                // Example: with URL "/data/store", upload folder "/data/store/img", srcMainPath
                // "/scan/a" and file "/scan/a/b.tif", Paths.get gives "/data/store/img/b.tif".
                // Cutting 11 characters leaves "/img/b.tif", and the unit is moved to the target
                // node.
                fileLocation = Paths.get(uploadDir, unit.getFileSourceLocation().substring(mainPathDir.length())).toString();
                fileLocation = fileLocation.substring(serviceAddress.length());
                unit.setServerId(targetFileStorage.getKey());
            } else {
                // Without migration, the unit keeps its node and only loses the URL prefix of its
                // existing location.
                fileLocation = unit.getFileLocation().substring(serviceAddress.length());
            }
            unit.setFileLocation(fileLocation);
        }
        createDTO.setFiles(fileData.getFiles());
        String dataId = fileDataService.addFileData(createDTO);
        return dataId;
    }

    /**
     * Both callers pass the data's own srcMainPath as mainPathDir, so the cut suffix is empty and
     * the result is the upload folder minus the node URL. For example, "/data/store/img" with URL
     * "/data/store" gives "/img".
     */
    protected String getUploadFilePrePath(DmFileData catalogData, String uploadDir, String mainPathDir) {
        String serviceAddress = targetFileStorage.getUrl();
        String storagePath = Paths.get(uploadDir, catalogData.getSrcMainPath().substring(mainPathDir.length())).toString();
        storagePath = storagePath.substring(serviceAddress.length());
        // When the data contain their root folder, a trailing separator is trimmed and the parent
        // directory is returned instead.
        if (catalogData.getContainsRootFolder() != null && catalogData.getContainsRootFolder().equals(ConstantsValue.TRUE_VALUE.longValue())) {
            if (storagePath.endsWith(File.separator)) {
                storagePath = storagePath.substring(0, storagePath.length() - 1);
            }
            storagePath = FileUtil.getDirectoryName(storagePath);
        }
        return storagePath;
    }

    @Override
    protected String getFilePrePath(DmFileData catalogData) {
        if (Boolean.TRUE.equals(settingParams.isUpload)) {
            String uploadDir = settingParams.uploadDir;
            if (StringUtil.isEmptyOrWhiteSpace(uploadDir)) {
                uploadDir = targetFileStorage.getUrl();
            }
            String mainPathDir = catalogData.getSrcMainPath();
            return getUploadFilePrePath(catalogData, uploadDir, mainPathDir);
        } else {
            return super.getFilePrePath(catalogData);
        }
    }

    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        try {
            ExecuteResultDetail resultDetail = super.executeImport(importData);
            if (!resultDetail.getSuccess()) {
                //入库失败的移入指定目录
                copyToFailedCopyDir(importData);
            }
            return resultDetail;
        } catch (Exception e) {
            copyToFailedCopyDir(importData);
            throw new RuntimeException(e.getMessage(), e);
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
     * 失败数据拷贝到指定目录
     *
     * @param importData
     */
    private void copyToFailedCopyDir(IImportData importData) {
        // The datum is looked up again by id, and one without file data is skipped.
        ImportDatum importDatum = ImportDatum.getImportData(importData.getId());
        if (importDatum == null || importDatum.getFileData() == null) {
            return;
        }
        // With no failure folder set, a note is logged and nothing is copied.
        if (StringUtil.isEmptyOrWhiteSpace(settingParams.failedCopyDir)) {
            onImportDataLog("未设置失败数据存储位置，不拷贝失败数据！");
            return;
        }
        // The storage is chosen from the folder path itself, and the folder is created if it is
        // missing.
        IFileStorage failedFileStorage = fileStorageService.openFileStorageByFilePath(settingParams.failedCopyDir);
        IFileset uploadDir = failedFileStorage.getFile(settingParams.failedCopyDir);
        if (uploadDir == null) {
            failedFileStorage.createDirectory(settingParams.failedCopyDir, "");
        }
        DmFileData fileData = JSONObject.parseObject(importDatum.getFileData(), DmFileData.class);
        String mainPathDir = fileData.getSrcMainPath();
        // Paths are rebuilt relative to srcMainPath, as in uploadFileData. Directories are only
        // created here; their contents are not copied, and missing sources are logged and skipped.
        for (FileDataUnit unit : fileData.getFiles()) {
            IFileset srcFileset = scanFileStorage.getFile(unit.getFileSourceLocation());
            if (srcFileset == null) {
                onImportDataLog(String.format("源文件%s不存在！", unit.getFileSourceLocation()));
                continue;
            }
            String targetPath = failedFileStorage.combinePaths(settingParams.failedCopyDir,
                    unit.getFileSourceLocation().substring(mainPathDir.length()));
            if (srcFileset.getIsDirectory()) {
                failedFileStorage.createDirectory(targetPath, "");
                continue;
            }
            failedFileStorage.upload(srcFileset.openFileStream(), targetPath, true);
        }
    }

    private IFileset getImageDataAutoImportPath() {
        // With a source node id, the scan storage is that node. When migration is off, serviceId
        // is set to the same node, so data stay where they are.
        if (StringUtil.isNotEmpty(targetParams.srcServiceId)) {
            if (!Boolean.TRUE.equals(settingParams.isUpload)) {
                settingParams.serviceId = targetParams.srcServiceId;
            }
            fileStorage = dataSourceManager.getDataSourceDetail(targetParams.srcServiceId);
            if (fileStorage == null) {
                throw new RuntimeException("获取存储节点失败！");
            }
            scanFileStorage = fileStorageService.openFileStorage(fileStorage.getKey());
            // A given scan path must contain the node URL. The fileset returned is at the scan
            // path, which may still be blank at this point.
            if (StringUtil.isNotEmpty(settingParams.sourceFolderPath)
                    && !settingParams.sourceFolderPath.contains(fileStorage.getUrl())) {
                throw new RuntimeException("数据位置与存储节点不匹配！");
            }
            return scanFileStorage.getFile(settingParams.sourceFolderPath);
        } else {
            // Without a source node, a local folder is used. It comes from the property
            // project.image-data-auto-import-path, or "image_auto_import" relative to the working
            // directory. Creation errors are only logged.
            Path autoImportPath = Paths.get(EnvironmentConfig.getProperty("project.image-data-auto-import-path", "image_auto_import"));
            try {
                File file = autoImportPath.toFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception e) {
                log.error("自动扫描入库目录创建失败", e);
            }
            // The folder is wrapped in a DirectoryFileStorage so it can be returned as an
            // IFileset.
            DirectoryFileStorage directoryFileStorage = new DirectoryFileStorage(autoImportPath.toString(), "", "");
            return directoryFileStorage.getFile(autoImportPath.toString());
        }
    }
}
