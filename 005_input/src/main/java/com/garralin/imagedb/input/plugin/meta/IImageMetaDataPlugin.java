/*
 * Contract for metadata reader plugins: configure them through a config file, field mappings and
 * default values, then read a record's metadata map and create its snapshot file.
 */
package com.garralin.imagedb.input.plugin.meta;

import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingDTO;

import java.util.List;
import java.util.Map;

/**
 * @describe: 元数据读取插件接口
 */

public interface IImageMetaDataPlugin {
    void setConfigFile(String filePath);
    void setMatchFields(List<MetaFieldMappingDTO> metaFieldsMapping);
    String getName();

    void modifyDefaultValue(String fieldName, String value);
    Map<String,Object> readMetaData(DmFileData fileData, IFileStorage scanFileStorage);
    String createSnapshotFile(DmFileData fileData, IFileStorage scanFileStorage, boolean isProductImageData, Integer targetSrid);
}
