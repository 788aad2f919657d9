/*
 * Declares the metadata plugin configuration operations: listing plugin entries and configured
 * plugins by keyword, reading one by id, and listing loadable reader classes. It also covers
 * creating, editing, saving, copying, deleting, importing and exporting plugins. Field mappings
 * can be checked against a sample metadata file or loaded from a mapping file.
 */
package com.garralin.imagedb.input.service;

import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingCheckDTO;
import com.garralin.imagedb.input.dto.meta.PluginDTO;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 元数据插件配置服务接口
 */
public interface ImageMetaPluginService {

    List<MetaPluginInfo> getMetaPluginInfoList();

    List<ImageMetaPluginDTO> getList(String keyword);

    ImageMetaPluginDTO getDetail(String id);

    /**
     * 可用的元数据读取插件（带MetaPlugin注解的类）
     */
    List<PluginDTO> getPluginList();

    String addMetaPlugin(String name, String desc);

    String updateMetaPlugin(String id, String name, String desc);

    String saveMetaPlugin(ImageMetaPluginDTO metaPlugin);

    Integer deleteMetaPlugin(String id);

    String copyMetaPlugin(String sourceId, String targetId);

    String importMetaPlugin(MultipartFile file);

    void exportMetaPlugin(String id);

    /**
     * 用元数据文件检查插件的字段对应
     */
    List<MetaFieldMappingCheckDTO> checkMetaPlugin(String id, String metaFilePath);

    /**
     * 导入字段对应（每行：元数据字段 影像字段 [默认值]）
     */
    ImageMetaPluginDTO importMetaPluginMapping(String id, MultipartFile mappingFile);
}
