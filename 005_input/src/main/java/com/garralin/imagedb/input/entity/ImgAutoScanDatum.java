package com.garralin.imagedb.input.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * (ImgAutoScanDatum)实体类
 *
 */
@Data
public class ImgAutoScanDatum implements Serializable {
    /**
     * 数据路径，监听到的文件目录path
     */
    private String dataPath;
    /**
     * 数据集id
     */
    private String datasetId;
    /**
     * 数据id
     */
    private String dataId;
    /**
     * 数据名称，文件名称
     */
    private String dataName;
    /**
     * 服务id
     */
    private String serverId;
    /**
     * 入库检查状态
     */
    private Integer checkState;
    /**
     * 生成时间
     */
    private Date checkTime;
    /**
     * 文件属性
     */
    private Object files;
    /**
     * MD5值
     */
    private String md5Key;
}
