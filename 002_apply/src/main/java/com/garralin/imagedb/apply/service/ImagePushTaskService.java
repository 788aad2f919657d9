package com.garralin.imagedb.apply.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.push.ImagePushDataDTO;
import com.garralin.imagedb.apply.dto.push.ImagePushTaskDTO;
import com.garralin.imagedb.apply.entity.ImgPushData;
import com.garralin.imagedb.apply.entity.ImgPushTask;

import java.util.Date;
import java.util.List;

/**
 * 卫星载图推送任务
 *
 */
public interface ImagePushTaskService {

    /**
     * 获取推送任务列表
     *
     * @param imageType 影像类型
     * @param pageIndex 分页索引
     * @param rows     每页数量
     * @param startTime 开始日期
     * @param endTime  结束日期
     * @return 推送任务列表
     */
    PageList<ImagePushTaskDTO> list(Integer imageType, Integer pageIndex, Integer rows, Date startTime, Date endTime);

    /**
     * 获取推送任务详情
     *
     * @param taskId taskId
     * @return 推送任务详情
     */
    ImagePushTaskDTO getDetail(String taskId);

    /**
     * 获取推送任务数据列表
     *
     * @param taskId taskId
     * @return 推送任务数据列表
     */
    PageList<ImagePushDataDTO> dataList(String taskId, Integer pageNum, Integer pageSize);

    /**
     * 新增推送任务
     *
     * @param task 推送任务
     * @return 新增任务id
     */
    String insertTask(ImgPushTask task);

    /**
     * 新增推送任务列表
     *
     * @param dataList 推送任务
     * @return 新增任务数量
     */
    Integer insertData(List<ImgPushData> dataList);
}
