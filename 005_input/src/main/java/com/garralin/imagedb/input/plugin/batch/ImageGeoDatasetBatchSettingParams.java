package com.garralin.imagedb.input.plugin.batch;

import com.garralin.webstore.input.plugin.params.IImportParams;

/**
 * 影像地理数据集批量导入设置参数。
 *
 */
public class ImageGeoDatasetBatchSettingParams implements IImportParams {

  /**
   * 服务ID
   */
  public String serviceId;

  /**
   * 数据地址
   */
  public String sourceFolderPath;

  /**
   * 卫星类型
   */
  public String satellite;

  /**
   * 传感器类型
   */
  public String sensor;

  /**
   * 生产时间
   */
  public String productTime;

  /**
   * 云量
   */
  public Double cloud;


  /**
   * 时间
   */
  public String time;

  /**
   * 产品分级
   */
  public String imageClassify;
}
