/*
 * Setting parameters of an image dataset import, filled from JSON into public fields;
 * getImageMetaPluginInfo turns the plugin description string into a MetaPluginInfo each time it is
 * called.
 */
package com.garralin.imagedb.dataset.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginInfo;
import com.garralin.webstore.input.plugin.params.IImportParams;

public class ImageGeoDatasetSettingParams implements IImportParams {
    /**
     * 数据包模板下数据服务器
     */
    public String serviceId;

    /**
     * 数据拷贝路径，如果未设置，默认为自动入库目录
     */
    public String sourceFolderPath;

    /**
     * 数据包模型ID
     */
    public Long fileModelId;

    /**
     * 文件匹配规则
     */
    public String metaDataMatchFile;


    /**
     * 元数据文件夹，可指定具体文件夹
     */
    public String metaDataDir;

    /**
     * 正射快视图文件夹
     */
    public String snapshotDir;

    /**
     * 元数据解析插件
     */
    public String metaPluginInfo;

    /**
     * 是否上传到存储节点
     */
    public Boolean isUpload;

    /**
     * 上传路径
     */
    public String uploadDir;

    /**
     * 入库失败数据转储目录
     */
    public String failedCopyDir;

    /**
     * 自动入库
     */
    public Boolean autoTask;

    /**
     * 卫星
     */
    public String satellite;

    /**
     * 载荷
     */
    public String sensor;

    /**
     * 生产时间
     */
    public String productTime;

    /**
     * 云量
     */
    public Double cloud;

    /**
     * 数据时间
     */
    public String time;

    /**
     * 数据分层
     */
    public String imageClassify;

    /**
     * 获取元数据插件
     */
    public MetaPluginInfo getImageMetaPluginInfo() {
        // Parses a new object on every call, so changes made to the returned object are not kept
        // in metaPluginInfo; initialize rejects an empty value before calling this.
        return JSONObject.parseObject(metaPluginInfo, MetaPluginInfo.class);
    }
}
