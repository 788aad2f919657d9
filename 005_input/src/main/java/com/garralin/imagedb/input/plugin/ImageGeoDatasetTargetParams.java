/*
 * Holds the import target parsed from JSON: the dataset, the file model, the metadata plugin and
 * an optional time window. Its getters turn the stored strings into values, with defaults for
 * blank input. Fields are public for fastjson binding.
 */
package com.garralin.imagedb.input.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.webstore.input.plugin.params.IImportParams;

import java.util.Date;

/***
 @Description: 数据集入库目标参数
 */
public class ImageGeoDatasetTargetParams implements IImportParams {
    //目标数据集
    public String datasetId;
    //目录树
    public Long fileModelId;
    //元数据插件
    public String metaPluginInfo;
    //数据源存储节点ID
    public String srcServiceId;
    public Integer interval;
    //任务开始时间
    public String startTime;
    //任务结束时间
    public String endTime;
    //采样场景
    public String sampleSceneType;
    //采样方案
    public String sampleScheme;

    /**
     * A blank start time means now. Otherwise the string is parsed by ImageDateUtil.
     */
    public Date getStartTime() {
        if (StringUtil.isEmptyOrWhiteSpace(startTime)) {
            return new Date();
        } else {
            return ImageDateUtil.parse(startTime);
        }
    }

    /**
     * A blank end time becomes a far-future sentinel, so the window is effectively open-ended.
     */
    public Date getEndTime() {
        if (StringUtil.isEmptyOrWhiteSpace(endTime)) {
            return ImageDateUtil.parse("9999-12-31 23:59:59");
        } else {
            return ImageDateUtil.parse(endTime);
        }
    }

    /**
     * Parses the stored JSON on every call, giving a new MetaPluginInfo each time.
     */
    public MetaPluginInfo getImageMetaPluginInfo() {
        return JSONObject.parseObject(metaPluginInfo, MetaPluginInfo.class);
    }
}
