/*
 * Declares the shared lookups of the image module. These cover the business snapshot mosaic (its
 * data source, name, id and catalog-table id) and image dataset records by dataset id, by spatial
 * dataset id or all at once. They also give the snapshot mosaic name and id derived from an
 * original image dataset, and write, recycle or delete business snapshot rows by dataId.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;

import java.util.List;
import java.util.Map;

/**
 * 影像数据集基础服务接口：业务快照库、影像数据集信息、快视图镶嵌数据集
 */
public interface ImageDatasetService {

    /**
     * 业务快照库所在数据源
     */
    DataSourceDTO getBusinessSnapshotDataSource();

    /**
     * 业务快照镶嵌数据集名称
     */
    String getBusinessSnapshotDatasetName();

    /**
     * 业务快照镶嵌数据集标识
     */
    String getBusinessSnapshotDatasetId();

    /**
     * 业务快照镶嵌数据集目录表（GWMD_名称_CAT）的数据集标识
     */
    String getBusinessSnapshotCatDatasetId();

    /**
     * Callers in this module test the result for null and treat null as not an image dataset.
     */
    ImgDataset getImgDataset(String datasetId);

    ImgDataset getImgDatasetByGeoDatasetId(String geoDatasetId);

    List<ImgDataset> getAllImageDatasetInfos();

    /**
     * 原始影像数据集对应的快视图镶嵌数据集名称
     */
    String getSnapshotDatasetName(String datasetName);

    /**
     * 原始影像数据集（空间数据集标识）对应的快视图镶嵌数据集标识
     */
    String getSnapshotDatasetId(String geoDatasetId);

    /**
     * Converts an image type model field into the datum field form used by the data source layer.
     */
    DatumFieldDTO convertDatumFieldDTO(ImgDatumTypeFieldDTO fieldDTO);

    /**
     * 更新业务快照中该数据的字段值
     */
    void updateBusinessSnapshotByDataId(String dataId, Map<String, Object> data);

    /**
     * 业务快照中的数据放入回收站（category 99）或还原（category 1）
     */
    void recycleBusinessSnapshotByDataId(List<String> dataIdList, int category);

    /**
     * Removes the rows outright, unlike recycleBusinessSnapshotByDataId, which only changes their
     * category.
     */
    void deleteBusinessSnapshotByDataId(List<String> dataIdList);
}
