package com.garralin.imagedb.dataset.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 图像回收站
 */
@Data
public class ImgRecycle implements Serializable {
    /**
     * 回收站ID
     */
    private String dataId;

    /**
     * 数据集ID
     */
    private String datasetId;

    /**
     * 影像ID
     */
    private String objectId;

    /**
     * 删除时间
     */
    private Date deleteTime;

    /**
     * 删除用户
     */
    private String deleteUser;
}
