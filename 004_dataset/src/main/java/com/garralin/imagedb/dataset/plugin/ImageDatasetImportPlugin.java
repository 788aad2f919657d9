/*
 * Imports an image data item by delegating metadata and snapshot collection to a metadata plugin
 * chosen in the settings. initialize must run first: it calls the base initializer and then
 * creates imageMetaDataPlugin, failing if none is configured. getMetaData has the plugin
 * preprocess the item, turns its values into strings, derives geometry and business values, then
 * maps keys onto dataset fields, while getSnapshotFile has the plugin gather and report the
 * snapshot path.
 */
package com.garralin.imagedb.dataset.plugin;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.plugin.meta.IImageMetaDataPlugin;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginManager;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 影像入库预处理插件
 **/
public class ImageDatasetImportPlugin extends ImageDatasetImportPluginBase {

    /**
     * Set by initialize and null until then; both overrides call it without a null check.
     */
    protected IImageMetaDataPlugin imageMetaDataPlugin;

    // 预处理数据基础初始化
    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        // settingParams is read only after the base initializer has run.
        super.initialize(sourceParamsStr, targetParamsStr, settingParamsStr);
        // 元数据解析
        if (StringUtil.isEmptyOrWhiteSpace(settingParams.metaPluginInfo)) {
            throw new RuntimeException("请选择元数据解析插件");
        }
        try {
            imageMetaDataPlugin = MetaPluginManager.createImageMetaDataPlugin(settingParams.getImageMetaPluginInfo(), false);
        } catch (Exception e) {
            log.error("元数据入库插件初始化失败！", e);
            // The cause is logged here but not attached to the thrown exception.
            throw new RuntimeException("元数据入库插件初始化失败！");
        }
    }

    /**
     * 读取数据元数据
     *
     * @param fileData
     */
    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        Map<String, Object> contents = new HashMap<>(0);
        // The result only decides the success log; the plugin's metadata is read whether or not
        // preprocessing succeeded.
        boolean success = imageMetaDataPlugin.doPretreatment(fileData, scanFileStorage);
        if (success) {
            onImportDataLog("元数据采集成功！");
        }
        Map<String, Object> metaData = imageMetaDataPlugin.getMetaData();
        Map<String, String> meta = new HashMap<>(0);
        metaData.forEach((key1, value1) -> {
            // Null values become "", which the blank check below turns into a null field value.
            meta.put(key1, value1 == null ? "" : value1.toString());
        });
        currentDataGeometry = createGeometryFromMeta(meta);
        businessValues = getBusinessValues(meta);
        if (currentDataGeometry == null) {
            onImportDataLog("未从元数据解析到空间范围！");
        }
        List<DatumFieldDTO> fieldList = imageDataset.getFields();
        // Keys match field names or aliases after removing spaces, ignoring case, and each key
        // fills at most one field.
        for (String key : meta.keySet()) {
            String matchKey = key.replace(" ", "");
            String matchValue = meta.get(key) == null ? null : meta.get(key);
            for (DatumFieldDTO field : fieldList) {
                if (matchKey.equalsIgnoreCase(field.getName())
                        || matchKey.equalsIgnoreCase(field.getAliasName())) {
                    FieldType type = FieldType.getByValue(field.getFieldType());
                    Object value = null;
                    if (!StringUtil.isEmptyOrWhiteSpace(matchValue)) {
                        switch (type) {
                            case DateTime:
                                // Only DateTime fields are parsed; other types keep the string.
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

    /**
     * 读取快视图
     *
     * @param fileData
     */
    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        // gatherSnapshot must run before getSnapshotFile, which reports what was gathered; an
        // empty result is logged but still returned.
        imageMetaDataPlugin.gatherSnapshot(fileData);
        String snapshotFile = imageMetaDataPlugin.getSnapshotFile();
        if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)) {
            onImportDataLog("无快视图文件！");
        }
        return snapshotFile;
    }
}
