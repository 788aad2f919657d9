package com.garralin.imagedb.input.dao;

import com.garralin.imagedb.input.entity.ImgMetaPlugin;

import java.util.List;

/**
 * insert writes every field, while insertSelective skips null fields, so column defaults apply
 * only through insertSelective.
 */
public interface ImgMetaPluginDao {

    /**
     * 根据id删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 添加插件
     * @param record
     * @return
     */
    int insert(ImgMetaPlugin record);

    /**
     * 添加插件，只写入非空字段
     * @param record
     * @return
     */
    int insertSelective(ImgMetaPlugin record);

    /**
     * 根据id查询
     * @param pluginId
     * @return
     */
    ImgMetaPlugin selectByPrimaryKey(String pluginId);

    /**
     * Despite its name, this takes a plugin type. With one unannotated argument, the mapping may
     * refer to it by any name.
     */
    List<ImgMetaPlugin> selectAll(String pluginType);

    /**
     * 更新，可选择更新字段
     * @param record
     * @return
     */
    int updateByPrimaryKeySelective(ImgMetaPlugin record);

    /**
     * 更新
     * @param record
     * @return
     */
    int updateByPrimaryKey(ImgMetaPlugin record);
}
