package com.garralin.imagedb.dataset.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * 影像数据集dao类
 */
@Data
public class ImgDataset implements Serializable {
    /**
     * 数据集ID
     */
    private String datasetId;

    /**
     * 对应空间数据集ID
     */
    private String geoDatasetId;

    /**
     * 类型模型
     */
    private String datumTypeModelId;

    /**
     * 影像数据集类型
     */
    private Integer imageDatasetType;

    /**
     * 关联数据集ID(通道afqId->xx,通道nxqId->xx)
     */
    private Map<String, String> subDatasetIds;
}
