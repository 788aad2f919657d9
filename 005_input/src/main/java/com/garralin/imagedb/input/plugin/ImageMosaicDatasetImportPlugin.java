/*
 * Imports one raster product into a mosaic dataset, gathering its metadata, quick-view file,
 * thumbnail and resolution before the base class writes it. The fields link the calls: initialize
 * picks the metadata plugin, prepareImport loads the optional Excel table into metaTable, and
 * getMetaData both reads that table and records imageDataFile. getRasterDataset then opens that
 * recorded file, so it relies on getMetaData having run first for the same product. Metadata from
 * the plugin, the extra-field defaults and the Excel row are merged in that order, and later
 * sources overwrite earlier values for the same field.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.util.ArchivePackagePath;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.plugin.meta.CommonMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.IImageMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.model.ExecuteResult;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * 镶嵌数据集插件
 */
public class ImageMosaicDatasetImportPlugin extends ImageDatasetImportPluginBase {

    //region 属性

    /**
     * 元数据解析插件
     */
    protected IImageMetaDataPlugin imageMetaDataPlugin;

    /**
     * 影像数据文件
     */
    protected String imageDataFile;

    /**
     * 标准元数据表
     */
    private List<Map<String, String>> metaTable = new ArrayList<>();

    //endregion

    //region 公共方法

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        // The base class runs first because targetParams and settingParams, read below, are
        // checked only after it returns.
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        if (StringUtil.isNotEmpty(targetParams.metaPluginInfo)) {
            try {
                // With a blank plugin class name the plugin is built from the stored config
                // detail; otherwise it is built straight from the plugin info.
                MetaPluginInfo pluginInfo = targetParams.getImageMetaPluginInfo();
                if (StringUtil.isEmptyOrWhiteSpace(pluginInfo.getPluginClassName())) {
                    ImageMetaPluginDTO metaPluginDTO = imageMetaPluginService.getDetail(pluginInfo.getConfigFile());
                    imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(metaPluginDTO);
                } else {
                    imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(targetParams.getImageMetaPluginInfo());
                }
                if (StringUtil.isNotEmpty(settingParams.time)) {
                }

                if (StringUtil.isNotEmpty(settingParams.imageClassify)) {
                    settingParams.imageClassify.replace("/", "_");
                }
            } catch (Exception e) {
                // Any failure in choosing or building the plugin is logged and rethrown, so a bad
                // configuration stops the import here rather than at the first product.
                log.error("元数据入库插件初始化失败！", e);
                throw new RuntimeException("元数据入库插件初始化失败！");
            }
        }

        // An Excel metadata file is useless without the column that names each product, because
        // getMetaData matches rows by that column.
        if(StringUtil.isNotEmpty(settingParams.metaFilePath) && StringUtil.isEmptyOrWhiteSpace(settingParams.metaFileNameField)){
            throw new RuntimeException("未指定元数据文件名称匹配字段！");
        }
    }

    @Override
    public ExecuteResult prepareImport(IImportUnit importUnit) {
        // The base preparation always runs, and its result is returned unless the Excel check
        // fails.
        ExecuteResult result = super.prepareImport(importUnit);
        if(StringUtil.isNotEmpty(settingParams.metaFilePath)){
            try {
                // checkMetaFile also fills metaTable as a side effect, which getMetaData later
                // reads.
                ExecuteResult metaResult = checkMetaFile();
                if (metaResult.getSuccess()) {
                    return result;
                }
                else{
                    return metaResult;
                }
            }
            catch (Exception ex){
                // Exceptions are turned into a failed result carrying the message instead of being
                // thrown.
                log.error(ex.getMessage(), ex);
                return new ExecuteResult(ex.getMessage());
            }
        }
        else{
            return result;
        }
    }

    //endregion

    //region 辅助内部方法


    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        List<FileDataUnit> lstFile = fileData.getFiles();
        // The raster is the first file unit whose properties contain "RasterFile"; without one the
        // product cannot be imported.
        FileDataUnit sRasterFileData = ListUtil.find(lstFile, f -> f.getProperties() != null && f.getProperties().contains("RasterFile"));
        if (sRasterFileData == null) {
            throw new RuntimeException("未指定影像数据文件！");
        }

        // Stored in a field because getRasterDataset opens this path later.
        imageDataFile = sRasterFileData.getFileSourceLocation();
        Map<String, Object> contents = new HashMap<>(0);
        Map<String, Object> metaData = new HashMap<>(0);
        if (imageMetaDataPlugin != null) {
            //使用元数据解析插件读取元数据
            metaData = imageMetaDataPlugin.readMetaData(fileData, scanFileStorage);
        }

        Map<String, String> meta = new HashMap<>(0);
        // Values are turned into strings, and nulls become empty strings so later blank checks
        // treat them alike.
        metaData.forEach((key, value) -> meta.put(key, value == null ? "" : value.toString()));

        //设置额外字段值
        setExternalMetaValue(meta);

        List<DatumFieldDTO> fieldList = imageDataset.getFields();
        for (String key : meta.keySet()) {
            // Spaces are removed and case is ignored, so a key "Cloud Cover" matches a field named
            // or aliased "cloudcover".
            String matchKey = key.replace(" ", "");
            String matchValue = meta.get(key) == null ? null : meta.get(key);
            for (DatumFieldDTO field : fieldList) {
                if (matchKey.equalsIgnoreCase(field.getName()) || matchKey.equalsIgnoreCase(field.getAliasName())) {
                    FieldType type = FieldType.getByValue(field.getFieldType());
                    Object value = null;

                    // A blank value still writes the field, but as null; only DateTime fields are
                    // parsed, all others keep the string.
                    if (!StringUtil.isEmptyOrWhiteSpace(matchValue)) {
                        switch (type) {
                            case DateTime:
                                value = ImageDateUtil.parse(matchValue);
                                break;
                            default:
                                value = matchValue;
                                break;
                        }
                    }
                    contents.put(field.getName(), value);
                    // Only the first matching field takes the value.
                    break;
                }
            }
        }

        //获取标准元数据表 的元数据
        if(StringUtil.isNotEmpty(settingParams.metaFilePath)){
            // The row is picked by comparing the configured name column with the product's data
            // name; a product with no row keeps only the values gathered above.
            Map<String, String> excelMeta = ListUtil.find(metaTable, f -> f.get(settingParams.metaFileNameField).equals(fileData.getDataName()));
            if(excelMeta == null){
                onImportDataLog("Excel中未匹配到元数据！");
                return contents;
            }
            for (String key : excelMeta.keySet()) {
                String matchKey = key.replace(" ", "");
                for (DatumFieldDTO field : fieldList) {
                    if (matchKey.equalsIgnoreCase(field.getName()) || matchKey.equalsIgnoreCase(field.getAliasName())) {
                        // Excel values are copied as raw strings with no date parsing and replace
                        // any value already set for that field.
                        contents.put(field.getName(), excelMeta.get(key));
                        break;
                    }
                }
            }
        }

        return contents;
    }

    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        String snapshotFile;
        Integer targetSrid = null;
        // The target SRID comes from either a feature class or a mosaic dataset; for any other
        // target it stays null.
        if(targetGeoDataset instanceof IFeatureClass) {
            targetSrid = ((IFeatureClass) targetGeoDataset).getSpatialReferenceSystem().getSrid();
        }
        else if(targetGeoDataset instanceof IMosaicDataset){
            targetSrid = ((IMosaicDataset) targetGeoDataset).getSpatialReferenceSystem().getSrid();
        }
        if (imageMetaDataPlugin != null) {
            //使用元数据解析插件创建快视图文件
            snapshotFile = imageMetaDataPlugin.createSnapshotFile(fileData, scanFileStorage, true, targetSrid);

        } else {
            // Without a configured plugin a common plugin with no config file makes the quick
            // view.
            IImageMetaDataPlugin commonMetaDataPlugin = new CommonMetaDataPlugin();
            commonMetaDataPlugin.setConfigFile(null);
            snapshotFile = commonMetaDataPlugin.createSnapshotFile(fileData, scanFileStorage, true, targetSrid);
        }

        // A path that is blank or points to no file is logged and turned into null.
        if (StringUtil.isEmptyOrWhiteSpace(snapshotFile) || !FileUtil.isFileExsit(snapshotFile)) {
            onImportDataLog("快视图文件不存在！");
            return null;
        }
        return snapshotFile;
    }

    @Override
    protected IRasterDataset getRasterDataset(DmFileData fileData) {
        // Only rasters inside the package's virtual folder are copied out; both paths use forward
        // slashes so the prefix test works with either separator.
        if (imageDataFile.replace("\\", "/").startsWith(ArchivePackagePath.getVirtualFolder(dataPackage).replace("\\", "/")))
        {
            String fileName = FileUtil.getFileNameWithoutExtension(imageDataFile);
            File file = new File(FileUtil.getDirectoryName(imageDataFile));
            File[] subFiles = file.listFiles();
            // With no readable siblings the file is opened in place.
            if(subFiles == null || subFiles.length == 0){
                return openRasterDataset(imageDataFile);
            }
            // A random folder name keeps copies of different products from colliding.
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            String tifTempDir = Paths.get(snapshotDir, guid ).toString();
            FileUtil.mkdirs(tifTempDir);

            File srcSnapshotFile = new File(imageDataFile);
            File targetSnapshotFile = new File(tifTempDir, srcSnapshotFile.getName());
            // imageDataFile is repointed to the copy before copying, so the open below and later
            // users see the temporary path.
            imageDataFile = targetSnapshotFile.getAbsolutePath();

            for (File subFile : subFiles){
                String subFilePath = subFile.getAbsolutePath();
                // Siblings with the same base name are copied, for example scene.tif and scene.tfw
                // for scene.tif, while scene_2.tif is skipped.
                if(FileUtil.getFileNameWithoutExtension(subFilePath).equals(fileName)){
                    FileUtil.copyFile(subFile.getAbsolutePath(), Paths.get(tifTempDir, subFile.getName()).toString());
                }
            }
        }
        return openRasterDataset(imageDataFile);
    }

    @Override
    protected Map<String, Object> getBusinessValues(Map<String, Object> meta) {
        // Starts from the base values and adds the mosaic-specific fields.
        Map<String, Object> values = super.getBusinessValues(meta);
        values.put("f_classification", meta.get("f_classification"));
        // f_satellite is filled from the classification just stored, or an empty string when it is
        // null.
        values.put("f_satellite", values.get("f_classification") == null ? "" : values.get("f_classification").toString());
        values.put("f_sensor", meta.get("f_sensor"));
        values.put("f_resolution", meta.get("f_resolution"));
        values.put("f_time", meta.get("f_time"));
        // The product time repeats f_time, and cloud cover is always left empty.
        values.put("f_product_time", meta.get("f_time"));
        values.put("f_cloud", null);

        return values;
    }

    @Override
    protected void insertRaster(IMosaicDataset mosaicDataset, IRasterDataset sourceRasterDataset, Map<String, Object> metaRow, IGeometry extentGeometry, Boolean overwrite) {
        // Resolution is derived only when neither the code key nor the Chinese key already
        // supplies it.
        if (!metaRow.containsKey("f_resolution") &&  !metaRow.containsKey("分辨率")){
            try {
                //获取分辨率
                double lowps = sourceRasterDataset.getRasterInfo().getXResolution();
                if (sourceRasterDataset.getRasterInfo().getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Geographic)
                {
                    // In a geographic system the X resolution is scaled by this fixed factor, so
                    // 0.0001 becomes about 11.13; other systems use the value as is.
                    lowps = lowps * 111319.49079327358D;
                }
                metaRow.put("f_resolution",lowps);
            }
            catch (Exception e) {
                log.error("获取分辨率失败！", e);
                // A failure stops this raster's insert rather than writing it without a
                // resolution.
                throw new RuntimeException("获取分辨率失败！" + e.getMessage());
            }
        }
        super.insertRaster(mosaicDataset, sourceRasterDataset, metaRow, extentGeometry, overwrite);
    }

    @Override
    protected void addThumb(String dataId){
        // JPEG and PNG quick views are used directly; any other format is first turned into a PNG
        // with GDAL.
        if (snapshotFile.toLowerCase(Locale.ROOT).endsWith(".jpg") || snapshotFile.toLowerCase(Locale.ROOT).endsWith(".png")){
            addThumbByImageIO(snapshotFile, dataId);
            return;
        }

        String guid = UUID.randomUUID().toString().replace("-", "");
        String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
        String targetTempPath = Paths.get(snapshotDir, guid + ".png").toString();
        org.gdal.gdal.Dataset dataset = null;
        try {
            dataset = gdal.Open(snapshotFile, gdalconstConstants.GA_ReadOnly);
            if (dataset != null){
                int xSize = dataset.getRasterXSize();
                // Width is capped at 256 pixels, so a 1000-pixel raster gives a 256-pixel
                // thumbnail while a 100-pixel one keeps 100.
                if (xSize > 256){
                    xSize = 256;
                }
                // A height of 0 lets GDAL keep the aspect ratio, and scaling to Byte fits any data
                // type into PNG.
                Vector vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -scale", xSize,0));
                // With four or more bands only bands 1 to 3 are kept, giving an RGB PNG.
                if (dataset.GetRasterCount() >= 4){
                    vector = gdal.ParseCommandLine(String.format("-of PNG -outsize %d %d -ot Byte -b 1 -b 2 -b 3 -scale", xSize,0));
                }

                TranslateOptions options = new TranslateOptions(vector);
                Dataset thumbDataset = gdal.Translate(targetTempPath, dataset, options);
                if (thumbDataset != null){
                    // The output dataset is released so the PNG is flushed and closed before it is
                    // read.
                    thumbDataset.delete();
                }

                dataset.delete();
                // Clearing the reference stops the finally block from releasing the source a
                // second time.
                dataset = null;
                addThumbByImageIO(targetTempPath, dataId);
                Paths.get(snapshotDir, guid + ".png").toFile().delete();
                File tempFileAux = new File(targetTempPath + ".aux.xml");
                tempFileAux.delete();
            }
            else {
                throw new RuntimeException("栅格读取失败！");
            }
        } catch (Exception e) {
            log.error(dataId + "拇指图采集失败！");
            onImportDataLog(dataId + "拇指图采集失败！");
        } finally {
            if (dataset != null) {
                dataset.delete();
            }
            // The temporary PNG and its GDAL side file are removed on every path.
            new File(targetTempPath).delete();
            new File(targetTempPath + ".aux.xml").delete();
        }
    }

    /**
     * 设置额外字段值
     */
    protected void setExternalMetaValue(Map<String, String> meta){
        //判断影像分类字段
        if(!meta.containsKey("f_classification")){
            // Classification comes from f_classification, then from the Chinese key, then from the
            // setting; the setting "optical/high" is stored as "optical_high".
            if (meta.containsKey("影像分类")) {
                meta.put("f_classification", meta.get("影像分类"));
            }
            else{
                if (StringUtil.isEmptyOrWhiteSpace(settingParams.imageClassify)) {
                    throw new RuntimeException("未设置影像分类！");
                }
                String imageClassify = settingParams.imageClassify.replace("/", "_");
                meta.put("f_classification", imageClassify);
            }
        }

        //判断时相字段
        if (!meta.containsKey("f_time")) {
            if (meta.containsKey("时相")) {
                meta.put("f_time", meta.get("时相"));
            }
            else{
                if (StringUtil.isEmptyOrWhiteSpace(settingParams.time)) {
                    throw new RuntimeException("未设置时相！");
                }
                meta.put("f_time", settingParams.time);
            }
        }
    }

    /**
     * 检测元数据文件
     */
    private ExecuteResult checkMetaFile() {
        ExecuteResult result = new ExecuteResult();
        IFileStorage fileStorage = null;
        try {
            // The storage is opened from the path itself and closed in finally on every exit.
            fileStorage = fileStorageService.openFileStorageByFilePath(settingParams.metaFilePath);
            IFileset metaFile = fileStorage.getFile(settingParams.metaFilePath);
            String sheetName = "";
            // When the path is not a file, its last part is taken as the sheet name and the parent
            // as the workbook, so "meta.xlsx/Sheet1" reads sheet "Sheet1".
            if (metaFile == null){
                metaFile = fileStorage.getParentFile(settingParams.metaFilePath);
                sheetName = FileUtil.getFileName(settingParams.metaFilePath);
            }
            if (metaFile == null){
                result.setSuccess(false);
                result.setErrorMessage("元数据文件不存在：" + settingParams.metaFilePath);
                log.error("元数据文件不存在：" + settingParams.metaFilePath);
                return result;
            } else {
                // Replaces metaTable, so a later successful check discards rows from an earlier
                // one.
                metaTable = ExcelUtil.readExcel(metaFile.openFileStream(), sheetName);
                // An empty table fails preparation, since no product could be matched.
                if (metaTable.size() == 0){
                    result.setSuccess(false);
                    result.setErrorMessage("标准元数据记录数为0！");
                    log.error("标准元数据记录数为0！");
                    return result;
                }
            }
        }
        catch (Exception e) {
            // Read errors are logged with their cause but returned with a fixed message.
            result.setSuccess(false);
            result.setErrorMessage("读取标准元数据失败！");
            log.error("读取标准元数据失败！", e);
            return result;
        }
        finally {
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
        result.setSuccess(true);
        return result;
    }

    //endregion

}
