/*
 * Exposes the image catalog through AppCatalogNodeService, gated by a final-user token from
 * UserInfoService. getFinalToken returns the token only to users who are admins or approvers. The
 * tree and node-detail calls run checkFinalToken first, and the tree call drops the cached final
 * user when the checked token is the current final token. The tree is pruned recursively by data
 * node type, and node detail copies the two render settings of an image dataset into a DTO.
 */
package com.garralin.imagedb.apply.service.impl;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.imagedb.apply.dto.catalog.ImageCatalogDataNodeDTO;
import com.garralin.imagedb.apply.service.ImageCatalogService;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ImageCatalogServiceImpl implements ImageCatalogService {


    @Resource
    private UserInfoService userInfoService;

    @Resource
    private AppCatalogNodeService appCatalogNodeService;


    /**
     * @desp:获取final用户的token
     */
    @Override
    public String getFinalToken() {
        //判断当前用户是不是管理员
        LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
        // A null user gets the same exception as a user who is not an admin.
        if (userInfo != null && userInfoService.isAdminOrApprove(userInfo)) {
            return userInfoService.getFinalToken();
        } else {
            throw new RuntimeException("当前用户非管理员，无法获取");
        }
    }

    /**
     * @desp:获取影像目录树
     */
    @Override
    public AppCatalogNodeDTO getImageCatalogTree() {
        //获取应用目录树标识
        String appCatalogId = EnvironmentConfig.getProperty("project.image-catalog-id", "");
        // A missing or blank id fails before any token check or catalog call.
        if (StringUtil.isEmptyOrWhiteSpace(appCatalogId)) {
            throw new RuntimeException("未配置 project.image-catalog-id，请指定目录标识！");
        }
        String token = userInfoService.checkFinalToken();
        //获取目录树
        AppCatalogNodeDTO appCatalogNodeDTO = appCatalogNodeService.getCatalogTree(appCatalogId, null, null, "8", false, false, false);
        // The cache is cleared only when the checked token is the final token, so users reached
        // through other tokens keep their cached entries.
        if (userInfoService.getFinalToken().equals(token)) {
            this.userInfoService.removeFinalUserCache(token);
        }
        //过滤掉数据集，不属于卫星影像的
        filterNode(appCatalogNodeDTO);
        return appCatalogNodeDTO;
    }

    /**
     * @desp:获取节点的图层条件渲染信息
     */
    @Override
    public ImageCatalogDataNodeDTO getNodeDetail(String nodeId) {
        userInfoService.checkFinalToken();
        //调用接口获取渲染配置信息
        AppCatalogNodeDTO catalogNode = appCatalogNodeService.getNodeDetail(nodeId);
        if (null == catalogNode) {
            throw new RuntimeException(String.format("应用目录节点【%S】不存在！", nodeId));
        }
        ImageCatalogDataNodeDTO imageCatalogDataNode = new ImageCatalogDataNodeDTO();
        imageCatalogDataNode.setNodeId(catalogNode.getNodeId());
        imageCatalogDataNode.setNodeName(catalogNode.getNodeName());
        // Non-data nodes return only their id and name. Data nodes whose dataset is neither of the
        // two image types leave both render fields unset.
        if (catalogNode instanceof AppCatalogDataNodeDTO) {
            DatasetDTO datasetDTO = ((AppCatalogDataNodeDTO) catalogNode).getDataset();
            if (datasetDTO instanceof ImageGeoDatasetDTO) {
                imageCatalogDataNode.setRangeRender(((ImageGeoDatasetDTO) datasetDTO).getRender());
                imageCatalogDataNode.setRender(((ImageGeoDatasetDTO) datasetDTO).getSnapshotRender());
            } else if (datasetDTO instanceof ImageMosaicDatasetDTO) {
                imageCatalogDataNode.setRangeRender(((ImageMosaicDatasetDTO) datasetDTO).getRangeRender());
                imageCatalogDataNode.setRender(((ImageMosaicDatasetDTO) datasetDTO).getRender());
            }

        }
        return imageCatalogDataNode;
    }

    /**
     * @desp:过滤目录中数据，仅保留栅格
     */
    private void filterNode(AppCatalogNodeDTO node) {
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::filterNode);
            node.getChildren().removeIf(child -> child.getNodeType() == 1 && ((AppCatalogDataNodeDTO) child).getDatumType() != 21);
        }
    }
}
