package com.garralin.imagedb.input.service;

/**
 * 按入库方案创建入库任务
 */
public interface ImageImportTaskCreateService {

    /**
     * 用入库方案对数据目录创建并启动入库任务
     *
     * @param schemaName 入库方案名称
     * @param dataPath   数据目录（须在某个存储节点下）
     * @return 入库任务标识
     */
    String createImportTask(String schemaName, String dataPath);
}
