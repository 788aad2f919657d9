package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

/**
 * 影像回收站目录服务接口
 */
public interface ImgRecycleCatalogService {

    /**
     * 有回收数据的影像数据集目录树（数据源/数据集），按数据集名称过滤
     */
    ResCatalogNodeDTO getCatalogTree(String keyword);

    /**
     * 影像数据集中已回收的数据，分页（pageIndex从0开始）
     */
    DataQueryResult queryRecycleImageData(String datasetId, Integer pageIndex, Integer rows);
}
