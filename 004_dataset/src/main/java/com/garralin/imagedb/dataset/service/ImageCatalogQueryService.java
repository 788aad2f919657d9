package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.query.catalog.ImageSampleDataQueryResultDTO;
import com.garralin.imagedb.dataset.dto.query.catalog.TileSampleDTO;

import java.util.List;

/**
 * 目录节点样本扩展信息查询
 */
public interface ImageCatalogQueryService {

    /**
     * 瓦片样本数据集节点中一条样本的小片列表
     *
     * @param nodeId   目录节点标识
     * @param objectId 样本在节点数据集中的objectId
     */
    List<TileSampleDTO> queryTileSample(String nodeId, String objectId);

    /**
     * 影像样本数据集节点中一条样本的关联影像、范围和标签
     *
     * @param nodeId   目录节点标识
     * @param objectId 样本在节点数据集中的objectId
     */
    ImageSampleDataQueryResultDTO queryImageSample(String nodeId, String objectId);
}
