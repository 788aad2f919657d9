/*
 * Imports image data by delegating metadata reading and snapshot creation to a configured metadata
 * plugin. initialize runs the base setup and then builds imageMetaDataPlugin from targetParams.
 * getMetaData turns the plugin's values into strings, fills the f_ keys, builds the footprint into
 * the shared currentDataGeometry and maps values onto dataset fields by name or alias.
 * getSnapshotFile then asks the plugin for a snapshot and reprojects that footprint from EPSG 4326
 * to the target dataset's SRID, so it relies on getMetaData having run first for the same data.
 * getBusinessValues adds eight f_ values to the base business values.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.plugin.meta.IImageMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName ImageDatasetImportPlugin
 * @Description 通过元数据插件读取数据集数据
 **/
public class ImageDatasetImportPlugin extends ImageDatasetImportPluginBase {
    //引入元数据解析插件
    protected IImageMetaDataPlugin imageMetaDataPlugin;

    /**
     * Base setup runs first so targetParams is populated before initMetaPlugin reads it.
     */
    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        initMetaPlugin();
    }

    protected void initMetaPlugin() {
        // A blank metaPluginInfo stops initialization before any plugin lookup.
        if (StringUtil.isEmptyOrWhiteSpace(targetParams.metaPluginInfo)) {
            throw new RuntimeException("请选择元数据解析插件");
        }
        try {
            MetaPluginInfo pluginInfo = targetParams.getImageMetaPluginInfo();
            // Without a class name the plugin is built from the detail that imageMetaPluginService
            // returns for the config file; otherwise it is built straight from the plugin info.
            if (StringUtil.isEmptyOrWhiteSpace(pluginInfo.getPluginClassName())) {
                ImageMetaPluginDTO metaPluginDTO = imageMetaPluginService.getDetail(pluginInfo.getConfigFile());
                imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(metaPluginDTO);
            } else {
                imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(targetParams.getImageMetaPluginInfo());
            }
        } catch (Exception e) {
            log.error("元数据入库插件初始化失败！", e);
            // The original exception reaches only the log; the thrown message is generic.
            throw new RuntimeException("元数据入库插件初始化失败！");
        }
    }

    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        Map<String, Object> contents = new HashMap<>(0);
        Map<String, Object> metaData = imageMetaDataPlugin.readMetaData(fileData, scanFileStorage);

        Map<String, String> meta = new HashMap<>(0);
        // Null values become "", which the field matching below then stores as null.
        metaData.forEach((key, value) ->
                meta.put(key, value == null ? "" : value.toString()));
        //读取外部传入的元数据字段值
        setExternalMetaValue(meta);
        //解析出边界范围
        currentDataGeometry = createGeometryFromMeta(meta);
        if (currentDataGeometry == null) {
            onImportDataLog("未从元数据解析到空间范围！");
        }
        //将元数据字段与目标数据集字段按名称或别名进行匹配
        List<DatumFieldDTO> fieldList = imageDataset.getFields();
        // Same matching as in the general plugin: spaces removed, case-insensitive name or alias,
        // first field wins, DateTime parsed, blank stored as null.
        for (String key : meta.keySet()) {
            String matchKey = key.replace(" ", "");
            String matchValue = meta.get(key) == null ? null : meta.get(key);
            for (DatumFieldDTO field : fieldList) {
                if (matchKey.equalsIgnoreCase(field.getName()) || matchKey.equalsIgnoreCase(field.getAliasName())) {
                    FieldType type = FieldType.getByValue(field.getFieldType());
                    Object value = null;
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
                    break;
                }
            }
        }
        return contents;
    }

    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        // SRID comes from a feature class or mosaic dataset target; for any other target it stays
        // null, which skips the reprojection below.
        Integer targetSrid = null;
        if (targetGeoDataset instanceof IFeatureClass) {
            targetSrid = ((IFeatureClass) targetGeoDataset).getSpatialReferenceSystem().getSrid();
        } else if (targetGeoDataset instanceof IMosaicDataset) {
            targetSrid = ((IMosaicDataset) targetGeoDataset).getSpatialReferenceSystem().getSrid();
        }
        String snapshotFile = imageMetaDataPlugin.createSnapshotFile(fileData, scanFileStorage, false, targetSrid);
        if(StringUtil.isEmptyOrWhiteSpace(snapshotFile)){
            onImportDataLog("无快视图文件！");
        }

        // Reprojection needs both a footprint from getMetaData and a target SRID; projectToCopy's
        // result replaces the shared geometry.
        if (currentDataGeometry != null && targetSrid != null) {
            //进行空间范围投影变换
            ISpatialReferenceSystem sp84 = SpatialReferenceSystemFunc.createSpatialReference(4326);
            ISpatialReferenceSystem targetSp = SpatialReferenceSystemFunc.createSpatialReference(targetSrid);
            currentDataGeometry = currentDataGeometry.projectToCopy(sp84, targetSp);
        }
        return snapshotFile;
    }

    @Override
    protected Map<String, Object> getBusinessValues(Map<String, Object> meta){
        // Each of the eight keys is put even when absent from meta, giving a null value.
        Map<String, Object> values =  super.getBusinessValues(meta);
        values.put("f_satellite",meta.get("f_satellite"));
        values.put("f_sensor",meta.get("f_sensor"));
        values.put("f_product_time",meta.get("f_product_time"));
        values.put("f_cloud",meta.get("f_cloud"));
        values.put("f_resolution",meta.get("f_resolution"));
        values.put("f_rollviewangle",meta.get("f_rollviewangle"));
        values.put("f_data_from",meta.get("f_data_from"));
        values.put("f_receipt_time",meta.get("f_receipt_time"));
        return values;
    }

    /**
     * Builds a ring from the eight corner keys in the order bottom-left, top-left, top-right,
     * bottom-right and back to bottom-left, with longitude as X. E.g. corners (116,39), (116,40),
     * (117,40), (117,39) give POLYGON((116.0 39.0,116.0 40.0,117.0 40.0,117.0 39.0,116.0 39.0)). A
     * missing or non-numeric key fails parsing and returns null.
     */
    protected IGeometry createGeometryFromMeta(Map<String, String> meta) {
        //创建多边形范围
        try {
            double leftTopX = Double.parseDouble(meta.get("图像左上角经度"));
            double leftTopY = Double.parseDouble(meta.get("图像左上角纬度"));
            double rightTopX = Double.parseDouble(meta.get("图像右上角经度"));
            double rightTopY = Double.parseDouble(meta.get("图像右上角纬度"));
            double leftBottomX = Double.parseDouble(meta.get("图像左下角经度"));
            double leftBottomY = Double.parseDouble(meta.get("图像左下角纬度"));
            double rightBottomX = Double.parseDouble(meta.get("图像右下角经度"));
            double rightBottomY = Double.parseDouble(meta.get("图像右下角纬度"));
            return GeometryFunc.createGeometry(String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", leftBottomX, leftBottomY, leftTopX, leftTopY, rightTopX, rightTopY, rightBottomX, rightBottomY, leftBottomX, leftBottomY));
        } catch (Exception e) {
            log.error("元数据创建几何图形失败", e);
            onImportUnitLog(e.getMessage());
        }
        return null;
    }

    /**
     * @param meta
     * @title setExternalMetaValue
     * @description 设置外部元数据解析字段
     */
    protected void setExternalMetaValue(Map<String, String> meta) {
        //1、卫星
        // 优先级 ： 元数据字段“卫星标识”>元数据字段"f_satellite"> 元数据字段“卫星名称”>传入固定字段settingParams.satellite
        if (meta.containsKey("卫星标识")){
            meta.put("f_satellite",meta.get("卫星标识"));
        }else if (!meta.containsKey("f_satellite")) {
            if (meta.containsKey("卫星名称")) {
                meta.put("f_satellite", meta.get("卫星名称"));
            } else {
                meta.put("f_satellite", settingParams.satellite);
            }
        }
        //2、传感器
        if (meta.containsKey("传感器标识")){
            meta.put("f_sensor",meta.get("传感器标识"));
        } else if (!meta.containsKey("f_sensor")) {
            if (meta.containsKey("传感器")) {
                meta.put("f_sensor", meta.get("传感器"));
            } else {
                meta.put("f_sensor", settingParams.sensor);
            }
        }
        //3、成像时间
        if (meta.containsKey("影像获取日期")) {
            meta.put("f_product_time", meta.get("影像获取日期"));
        } else if (!meta.containsKey("f_product_time")) {
            if (meta.containsKey("影像采集时间")) {
                meta.put("f_product_time", meta.get("影像采集时间"));
            } else if (!StringUtil.isEmptyOrWhiteSpace(settingParams.productTime)) {
                meta.put("f_product_time", settingParams.productTime);
            }
        }
        //4、云量
        if (meta.containsKey("云量")) {
            meta.put("f_cloud", meta.get("云量"));
        } else if (!meta.containsKey("f_cloud")) {
            if (meta.containsKey("云量")) {
                meta.put("f_cloud", meta.get("云量"));
            } else if(settingParams.cloud!=null){
                meta.put("f_cloud", settingParams.cloud.toString());
            } else {
                meta.put("f_cloud", null);
            }
        }
    }

}
