package com.garralin.imagedb.apply.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.imagedb.apply.dto.catalog.ImageCatalogDataNodeDTO;

/**
 * 卫片一张图目录服务类，只提供查询接口
 */
public interface ImageCatalogService {

    /**
     * 获取卫片一张图的固定目录权限；无权限返回null
     * @return 固定目录权限
     */
    String getFinalToken();

    /**
     * 获取卫片一张图行政区目录树
     * @return 根目录节点
     */
    AppCatalogNodeDTO getImageCatalogTree();

    /**
     * 获取卫片一张图节点详情
     * 卫片一张图的目录节点是由行政区目录节点和数据目录节点构成
     * 行政区目录节点的相关信息，与卫党一张图的行政区目录中包含的数据无关
     * 数据目录节点的相关信息，与卫党一张图的行政区目录名称和对应数据的‘行政区代码’字段值相关联
     * @param nodeId 节点id
     * @return 节点相关信息
     */
    ImageCatalogDataNodeDTO getNodeDetail(String nodeId);
}
