package com.garralin.imagedb.input.plugin;

import com.garralin.webstore.input.plugin.params.IImportParams;

/**
 * 数据整体入库参数
 */
public class VectorThematicSettingParams implements IImportParams {
    //shp路径
    public String shpPath;
    //shp原路径
    public String originalShpPath;
    //影像库
    public String imageryModel;
    //所属项目
    public String productTaskId;
    //数据集id
    public String datasetId;
    //解译类型
    public String sceneType;
    //解译模型
    public String sampleScheme;

}
