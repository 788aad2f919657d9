package com.garralin.imagedb.apply.service;

import com.garralin.imagedb.apply.dto.export.ImageExportCustomTask;
import com.garralin.imagedb.apply.dto.export.ImageExportCustomTaskParams;

/**
 * 影像数据导出相关业务类
 *
 **/
public interface ImageExportService {

    /**
     * 根据模板导出影像数据
     *
     * @param params 导出影像相关参数
     * @return 返回任务id
     */
    String exportImage(ImageExportCustomTaskParams params);

    /**
     * 获取影像导出任务详情
     *
     * @param taskId 任务id
     * @return 任务详情
     */
    ImageExportCustomTask getTaskDetail(String taskId);

    /**
     * 批量删除影像导出任务
     *
     * @param taskId 任务id
     * @return 成功删除的的任务的数量
     */
    Integer deleteExportData(String taskId);
}
