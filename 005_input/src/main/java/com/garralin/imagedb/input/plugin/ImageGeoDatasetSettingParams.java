/*
 * Holds the task settings parsed from JSON in ImageDatasetScheduleImportPlugin.initialize, which
 * also fills serviceId and sourceFolderPath when they are blank or overridden. The fields are
 * public, so fastjson binds them directly.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;

/***
 @Description: 影像入库配置参数类
 */
public class ImageGeoDatasetSettingParams implements IImportParams {
    /**
     * When non-empty, this overrides the target parameters' source node id.
     */
    public String srcServiceId;
    //迁移数据集存储节点
    public String serviceId;
    //扫描数据位置
    public String sourceFolderPath;
    //元数据匹配文件
    public String metaDataMatchFile;
    //元数据目录
    public String metaDataDir;
    //快视图位置
    public String snapshotDir;
    //是否迁移数据
    public Boolean isUpload;
    //迁移数据位置
    public String uploadDir;
    //拷贝失败数据位置
    public String failedCopyDir;
    //是否自动配置入库任务
    public Boolean autoTask;

    public String satellite;
    public String sensor;
    public String productTime;
    public Double cloud;
    public String time;
    public String imageClassify;

    public String metaFilePath;
    public String metaFileNameField;
}
