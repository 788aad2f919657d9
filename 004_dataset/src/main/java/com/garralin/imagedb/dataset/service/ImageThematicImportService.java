/*
 * Adds or updates thematic import records per import task and deletes those belonging to one
 * dataset.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.entity.ImgThematic;

/**
 * 专题成果入库记录服务接口
 */
public interface ImageThematicImportService {

    /**
     * 按入库任务新增或更新专题成果入库记录
     */
    String addThematic(ImgThematic imgThematic);

    Integer deleteByDatasetId(String datasetId);
}
