package com.garralin.imagedb.dataset.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 专题成果入库记录
 */
@Data
public class ImgThematic implements Serializable {
    /**
     * id标识
     */
    private String id;
    /**
     * 入库任务标识
     */
    private String taskId;
    /**
     * shp文件名称
     */
    private String shpName;
    /**
     * 数据源标识
     */
    private String dsKey;
    /**
     * 数据集标识
     */
    private String datasetId;
    /**
     * 数据集名称
     */
    private String datasetName;
    /**
     * 入库数量
     */
    private Integer importCount;
    /**
     * 场景类型
     */
    private String sceneType;
    /**
     * 样本方案
     */
    private String sampleScheme;
    /**
     * 入库方案名称
     */
    private String schemaName;
    /**
     * 入库时间
     */
    private Date importTime;
}
