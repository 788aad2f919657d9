/*
 * Keeps recycle-bin records for image data. Each record ties a dataId to its object id and
 * dataset. Records are looked up by dataId, by dataset plus object ids, or by dataset, and deleted
 * by dataId, dataId list or dataset; queryAllDataset lists the datasets that still have records.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.entity.ImgRecycle;

import java.util.List;

/**
 * 影像回收站记录服务接口
 */
public interface ImageRecycleService {

    ImgRecycle queryByDataId(String dataId);

    List<ImgRecycle> queryByDatasetObjectIdList(String datasetId, List<String> objectIdList);

    List<ImgRecycle> queryByDatasetId(String datasetId);

    void deleteImageRecycleByDataId(String dataId);

    void deleteImageRecycleByDataIdList(List<String> dataIdList);

    void deleteImageRecycleByDatasetId(String datasetId);

    /**
     * 有回收站记录的数据集标识
     */
    List<String> queryAllDataset();

    /**
     * Records one recycled item; the lookup and delete methods above read and remove what this
     * writes.
     */
    void addImageToRecycle(String dataId, String objectId, String datasetId);
}
