package com.garralin.imagedb.input.plugin.batch;

import com.garralin.webstore.input.plugin.params.IImportParams;

/**
 * 影像地理数据集批量导入目标参数。
 *
 */
public class ImageGeoDatasetBatchTargetParams implements IImportParams {

  /**
   * 数据集Id
   */
  public String[] datasetIdArray;

  /**
   * 文件数据模型ID
   */
  public Long[] fileModelIdArray;

  /**
   * 元数据入库插件信息
   */
  public String[] metaPluginInfoArray;
}
