/*
 * Defines the contract for image metadata plugins. MetaPluginManager creates them and calls
 * setConfigFile, and the getters return the metadata, data file and snapshot that doPretreatment
 * produces.
 */
package com.garralin.imagedb.dataset.plugin.meta;

import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.gis.fs.IFileStorage;

import java.util.Map;

public interface IImageMetaDataPlugin {
    //保存元数据配置文件路径
    void setConfigFile(String configFile, boolean isGeoMosaicImageDataset);
    //设置指定字段的默认值
    void modifyDefaultValue(String fld, String value);
    //获取元数据
    Map<String, Object> getMetaData();
    //获取数据文件
    String getImageDataFile();
    //获取快视图文件
    String getSnapshotFile();
    //数据预处理（读取元数据与影像数据，生成快视图）
    Boolean doPretreatment(DmFileData fileData, IFileStorage fileStorage);
    //统一直接获取缩略图信息
    Boolean gatherSnapshot(DmFileData fileData);
}
