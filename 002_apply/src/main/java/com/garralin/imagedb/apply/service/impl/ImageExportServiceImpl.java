/*
 * Starts a mosaic raster export in the background and lets callers poll or clean up its result.
 * exportImage validates the request, works out the output file path from the catalog node name and
 * format, stores a PROCESSING task under a random id in taskMap, and returns that id while a
 * pooled thread runs the export. The job follows a datum dataset to its geo dataset and opens the
 * mosaic. It then collects the raster paths of catalog rows that intersect the WKT range and clips
 * them into one file. The job sets the same task object to SUCCESS or FAILED, and getTaskDetail
 * and deleteExportData read it back from the map.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.util.NumberUtil;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.raster.RasterProcessFunc;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;
import com.garralin.imagedb.apply.constant.ImageExportTaskStatusEnum;
import com.garralin.imagedb.apply.dto.export.ImageExportCustomTask;
import com.garralin.imagedb.apply.dto.export.ImageExportCustomTaskParams;
import com.garralin.imagedb.apply.service.ImageExportService;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * @description 镶嵌数据集导出服务实现类
 *
 */
@Service
public class ImageExportServiceImpl implements ImageExportService {
    private static final Logger log = LoggerFactory.getLogger(ImageExportServiceImpl.class);
    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private UserInfoService userInfoService;
    @Resource
    private ImageDatasetService imageDatasetService;
    /**
     * Runs each export job off the request thread, so exportImage returns before the clip starts
     * or finishes.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutor = null;
    //缓存任务
    private final Map<String, ImageExportCustomTask> taskMap = new ConcurrentHashMap<>();

    /**
     * Checks the token before anything else. The params object is changed in place: its targetPath
     * is replaced by the final file path that the background job writes to.
     */
    @Override
    public String exportImage(ImageExportCustomTaskParams taskParams) {
        //校验token合法性
        userInfoService.checkFinalToken();
        if (taskParams == null) {
            throw new RuntimeException("任务参数不能为空！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(taskParams.getNodeId())) {
            throw new RuntimeException("目录节点唯一标识不能为空！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(taskParams.getGeometry())) {
            throw new RuntimeException("空间范围的wkt不能为空！");
        }
        String outputPath = taskParams.getTargetPath();
        // A blank target falls back to a new folder under the configured output root, named by a
        // UUID with its dashes removed, so exports without a target never share a folder.
        if (StringUtil.isEmptyOrWhiteSpace(outputPath)) {
            outputPath = Paths.get(OutputPathConfig.getOutputPath().toString(), UUID.randomUUID().toString().replace("-", ""))
                    .toAbsolutePath()
                    .toString();
        }
        //打开目录拿到数据源信息和镶嵌数据集名称信息
        AppCatalogNodeDTO catalogNodeDTO = appCatalogNodeService.getNodeDetail(taskParams.getNodeId());
        if (catalogNodeDTO == null) {
            throw new RuntimeException("目录节点不存在！");
        }
        //动态输出文件
        outputPath = getTargetRasterPath(outputPath, catalogNodeDTO.getNodeName(), taskParams.getFormat());
        taskParams.setTargetPath(outputPath);
        ImageExportCustomTask customTask = new ImageExportCustomTask();
        customTask.setTaskId(UUID.randomUUID().toString().replace("-", ""));
        customTask.setStatus(ImageExportTaskStatusEnum.PROCESSING.getValue());
        customTask.setResult("");
        customTask.setTargetPath(outputPath);
        // The task is stored before the job is queued, so a poll made right after this returns
        // finds it. The lambda captures this same object, so status changes made by the worker
        // show through getTaskDetail.
        taskMap.put(customTask.getTaskId(), customTask);
        threadPoolTaskExecutor.execute(() -> exportMosaicDataset(catalogNodeDTO, customTask, taskParams));
        return customTask.getTaskId();
    }

    @Override
    public ImageExportCustomTask getTaskDetail(String taskId) {
        userInfoService.checkFinalToken();
        if (!taskMap.containsKey(taskId)) {
            throw new RuntimeException("任务不存在！");
        }
        return taskMap.get(taskId);
    }

    @Override
    public Integer deleteExportData(String taskId) {
        //校验token合法性
        userInfoService.checkFinalToken();
        if (!taskMap.containsKey(taskId)) {
            throw new RuntimeException("任务不存在！");
        }
        ImageExportCustomTask customTask = taskMap.get(taskId);
        ImageExportTaskStatusEnum taskStatusEnum = ImageExportTaskStatusEnum.getByValue(customTask.getStatus());
        // A job that never left PROCESSING would block deletion of its task, which is why every
        // failure path in the export sets FAILED.
        if (taskStatusEnum == ImageExportTaskStatusEnum.PROCESSING) {
            throw new RuntimeException("任务正在执行中，请勿删除！");
        }
        String targetPath = customTask.getTargetPath();
        File targetFile = new File(targetPath);
        String fileName = FileUtil.getFileNameWithoutExtension(targetPath);
        String fileNameWithEx = FileUtil.getFileName(targetPath);
        List<String> deleteFiles = new ArrayList<>();
        // Scanning happens only when the main output file exists; if the clip never wrote it,
        // nothing is deleted and 0 is returned.
        if (targetFile.exists()) {
            File[] files = targetFile.getParentFile().listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String name = FileUtil.getFileNameWithoutExtension(file.getAbsolutePath());
                    if (fileName.equalsIgnoreCase(name) || name.startsWith(fileNameWithEx)) {
                        deleteFiles.add(file.getAbsolutePath());
                    }
                }
            }
        }
        // Counts only regular files that were actually removed; matching directories and failed
        // deletes are not counted.
        int deleteCount = 0;
        for (String filePath : deleteFiles) {
            File deleteFile = new File(filePath);
            if (deleteFile.isFile()) {
                boolean success = deleteFile.delete();
                if (success) {
                    deleteCount += 1;
                }
            }
        }
        return deleteCount;
    }

    /**
     * 导出镶嵌数据集
     *
     * @param catalogNodeDTO
     * @param customTask
     * @param taskParams
     */
    private void exportMosaicDataset(AppCatalogNodeDTO catalogNodeDTO, ImageExportCustomTask customTask, ImageExportCustomTaskParams taskParams) {
        // Declared outside the try so that finally can close the workspace on every path,
        // including the early returns and exceptions.
        IFeatureWorkspace srcWorkspace = null;
        IMosaicDataset srcMosaicDataset = null;
        try {
            // The cast expects a data node. Any other node type throws here, and the catch below
            // marks the task FAILED.
            String datasetId = ((AppCatalogDataNodeDTO) catalogNodeDTO).getDatasetId();
            DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
            String dsKey = srcNameInfo.getDsKey();
            String mosaicDatasetName = srcNameInfo.getName();
            // A datum dataset is not read directly: its ImgDataset record names a geo dataset, and
            // that dataset's key and name select the mosaic to open. A mosaic dataset is used as
            // is, and any other type fails the task.
            if (srcNameInfo.getType() == DatasetTypeEnum.DatumDataset.getValue()) {
                ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
                DatasetNameInfo geoDatasetNameInfo = DatasetUtil.getDatasetNameInfo(imgDataset.getGeoDatasetId());
                dsKey = geoDatasetNameInfo.getDsKey();
                mosaicDatasetName = geoDatasetNameInfo.getName();
            } else if (srcNameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()) {
                log.info("源数据类型为MosaicDataset");
            } else {
                DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(srcNameInfo.getType());
                log.error("不支持的数据集类型" + datasetType.getDesc());
                customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
                customTask.setResult("不支持的数据集类型" + datasetType.getDesc());
                taskMap.put(customTask.getTaskId(), customTask);
                return;
            }
            //打开源数据库及镶嵌数据集
            srcWorkspace = geoDatabaseService.openGeoWorkspace(dsKey);
            // The mosaic belongs to srcWorkspace, so the workspace is closed in finally only after
            // the whole clip has finished.
            srcMosaicDataset = srcWorkspace.openMosaicDataset(mosaicDatasetName);
            if (srcMosaicDataset == null) {
                log.error("源数据打开失败");
                customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
                customTask.setResult("源数据打开失败");
                taskMap.put(customTask.getTaskId(), customTask);
                return;
            }
            taskMap.put(customTask.getTaskId(), customTask);
            log.info("开始执行任务：{}", customTask.getTaskId());
            //执行提取
            exportMosaicDatasetByGeometry(taskParams, srcMosaicDataset, customTask);
        } catch (Exception e) {
            // Any exception from the lookup, the open or the clip ends as FAILED with its message,
            // so pollers never see a job stuck in PROCESSING.
            log.error("提取失败：", e);
            customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
            customTask.setResult("提取失败：" + e.getMessage());
            taskMap.put(customTask.getTaskId(), customTask);
        } finally {
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }

    }

    /**
     * 执行镶嵌数据集剪切提取
     *
     * @param params
     * @param mosaicDataset
     * @param customTask
     * @return
     */
    private boolean exportMosaicDatasetByGeometry(ImageExportCustomTaskParams params, IMosaicDataset mosaicDataset, ImageExportCustomTask customTask) {
        // Failure paths in this method only change customTask. That object is already in taskMap,
        // so no put is needed for pollers to see the result.
        IGeometry filterGeometry = GeometryFunc.createGeometry(params.getGeometry());
        log.info("开始执行范围提取：" + params.getGeometry());
        if (filterGeometry == null) {
            log.error("几何图形错误" + params.getGeometry());
            customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
            customTask.setResult("几何图形错误");
            return false;
        }
        ISpatialReferenceSystem sourceSpatialRef = mosaicDataset.getSpatialReferenceSystem();
        //默认为4326
        ISpatialReferenceSystem filterSpatialRef = SpatialReferenceSystemFunc.createSpatialReference(4326);
        if (!SpatialReferenceSystemFunc.equals(sourceSpatialRef, filterSpatialRef)) {
            filterGeometry = filterGeometry.projectToCopy(filterSpatialRef, sourceSpatialRef);
        }
        if (filterGeometry == null) {
            log.error("提取范围投影后为空" + params.getGeometry());
            customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
            customTask.setResult("提取范围投影后为空");
            return false;
        }
        List<String> srcRasterFiles = new ArrayList<>();
        IFeatureCursor searchCursor = null;
        try {
            // Only the urihash field is fetched, from catalog rows with category = 1 that
            // intersect the range. Each non-null value is kept as a source raster path, and rows
            // with a null value are skipped.
            String subFields = "urihash";
            SpatialQueryFilter filter = new SpatialQueryFilter();
            filter.setGeometry(filterGeometry);
            filter.setSpatialRel(SpatialRelationType.Intersects);
            filter.setSubFields(subFields);
            filter.setWhereClause("category = 1");
            IFeatureClass catalogClass = mosaicDataset.getCatalog();
            // 检索
            searchCursor = catalogClass.searchFeature(filter);
            IFeature feature = searchCursor.nextFeature();
            while (feature != null) {
                if (feature.getValue(subFields) != null) {
                    srcRasterFiles.add(feature.getValue(subFields).toString());
                }
                feature = searchCursor.nextFeature();
            }
            // An empty result fails the task rather than producing an empty clip.
            if (srcRasterFiles.size() == 0) {
                log.error("未查询到数据");
                customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
                customTask.setResult("未查询到数据");
                return false;
            }
            //判断urihash的路径
            if (mosaicDataset.getRasterInfo().getStorageInfo() != null) {
                RasterStorageInfo rasterStorageInfo = mosaicDataset.getRasterInfo().getStorageInfo();
                String type = rasterStorageInfo.getType();
                if (type != null) {
                    List<String> rasterFiles = new ArrayList<>();
                    for (String file : srcRasterFiles) {
                        //将图片路径修改为VSI路径
                        if (type.equals(DataSourceTypeEnum.OSS.name())) {
                            rasterFiles.add(GeoDatabaseUtil.vsiOSSPath(file, rasterStorageInfo.getUserName(), rasterStorageInfo.getPassword()));
                        } else {
                            rasterFiles.add(GeoDatabaseUtil.vsiS3Path(file, rasterStorageInfo.getUserName(), rasterStorageInfo.getPassword()));
                        }
                    }
                    srcRasterFiles = rasterFiles;
                }
            }
        } catch (Exception ex) {
            log.error("数据提取异常：", ex);
            customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
            customTask.setResult("数据提取异常" + ex.getMessage());
            return false;
        } finally {
            // The cursor is released whether the search finished, returned early or threw.
            if (searchCursor != null) {
                searchCursor.release();
            }
        }
        String fileFullPath = params.getTargetPath();
        // 默认目标投影为源数据投影
        Integer targetSrid = sourceSpatialRef.getSrid();
        // 默认值查询范围
        IGeometry clipGeometry = filterGeometry;
        if (params.getTargetSrid() != null && params.getTargetSrid() != 0) {
            targetSrid = params.getTargetSrid();
            //目标投影坐标
            ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(targetSrid);
            clipGeometry = filterGeometry.projectToCopy(sourceSpatialRef, targetSrs);
        }
        //采样间隔
        double targetResolution = params.getSampleInterval() == null ? -1 : params.getSampleInterval();
        //如果是地理坐标系，进行换分辨率
        if (targetResolution > 0) {
            // For a geographic target, the interval is read as metres and turned into degrees:
            // metres / (2π · 6378137) · 360. NumberUtil.div keeps 10 decimals, so 30 m gives
            // 0.0000007486, times 360, which is 0.000269496 degrees.
            ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(targetSrid);
            if (targetSrs.getType().equals(SpatialReferenceSystemType.Geographic)) {
                //单位为米,计算出地球周长
                BigDecimal circumference = NumberUtil.mul(2, Math.PI, 6378137);
                //求出精度占比
                BigDecimal pre = NumberUtil.div(targetResolution, circumference);
                //根据精度占比和地球经度占比求出经度
                targetResolution = NumberUtil.mul(pre, 360).doubleValue();
            }
        }
        // All matched rasters are clipped together into the one output file. The no-data value is
        // the first entry of the mosaic's invalid-value array, or null when it has none.
        boolean isSuccess = RasterProcessFunc.clipRasterFile(srcRasterFiles,
                fileFullPath,
                clipGeometry,
                targetSrid,
                targetResolution,
                mosaicDataset.getRasterInfo().getInvalidValue() == null ? null : mosaicDataset.getRasterInfo().getInvalidValue()[0]);
        // A false result from the clip is reported as a sample-interval problem.
        if (!isSuccess) {
            customTask.setStatus(ImageExportTaskStatusEnum.FAILED.getValue());
            customTask.setResult("裁剪失败，请设置正确的采样间隔！");
        } else {
            customTask.setStatus(ImageExportTaskStatusEnum.SUCCESS.getValue());
        }
        return isSuccess;
    }

    /**
     * Format 0 maps to .tif and 1 to .img; any other value yields a path with no extension. A null
     * format fails when the switch unboxes it, before exportImage registers any task.
     */
    private String getTargetRasterPath(String exportPath, String name, Integer format) {
        String ext = "";
        switch (format) {
            case 0:
                ext = ".tif";
                break;
            case 1:
                ext = ".img";
                break;
        }
        if (!FileUtil.isDirExsit(exportPath)) {
            FileUtil.mkdirs(exportPath);
        }
        return exportPath + File.separator + name + ext;
    }
}
