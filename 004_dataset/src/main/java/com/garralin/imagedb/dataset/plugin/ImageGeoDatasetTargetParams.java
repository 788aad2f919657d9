/*
 * Target parameters of an image dataset import, with the search window held as strings that the
 * getters turn into dates.
 */
package com.garralin.imagedb.dataset.plugin;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.webstore.input.plugin.params.IImportParams;

import java.util.Date;

/**
 * 影像数据集目标参数
 */
public class ImageGeoDatasetTargetParams implements IImportParams {
    /**
     * 目标数据集
     */
    public String datasetId;

    /**
     * 源数据服务ID
     */
    public String srcServiceId;

    /**
     * 查找间隔
     */
    public Integer interval;

    /**
     * 查找开始时间
     */
    public String startTime;

    /**
     * 查找截止时间
     */
    public String endTime;

    public Date getStartTime() {
        // A blank start means the current time at the moment of the call, so each call returns a
        // new time.
        if (StringUtil.isEmptyOrWhiteSpace(startTime)) return new Date();
        else return ImageDateUtil.parse(startTime);
    }

    public Date getEndTime() {
        // A blank end gives a fixed far-future time, leaving the window open-ended.
        if (StringUtil.isEmptyOrWhiteSpace(endTime)) return ImageDateUtil.parse("9999-12-31 23:59:59");
        else return ImageDateUtil.parse(endTime);
    }
}
