/*
 * Serves the image catalog tree and node details from AppCatalogNodeService, read from the
 * application catalog named by the property project.image-catalog-id. Both public catalog calls go
 * through UserInfoService.checkToken first. When the token in use equals the final token, the
 * temporary user cache for it is removed after the tree is loaded. The tree is then pruned by
 * filterNode, and getNodeDetail maps a node's dataset render settings onto an
 * ImageCatalogDataNodeDTO.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.imagedb.config.user.LoginUserInfoWithDep;
import com.garralin.imagedb.config.user.UserInfoService;
import com.garralin.imagedb.dataset.dto.catalog.ImageCatalogDataNodeDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;
import com.garralin.imagedb.dataset.service.ImageCatalogService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ImageCatalogServiceImpl implements ImageCatalogService {
    @Resource
    private UserInfoService userInfoService;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;

    @Override
    public String getFinalToken() {
        LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
        // A missing user or a non-admin user both end in the same RuntimeException.
        if (userInfo != null && userInfoService.isAdmin(userInfo)) {
            return userInfoService.getFinalToken();
        }
        throw new RuntimeException("当前用户非管理员，无法获取");
    }

    @Override
    public AppCatalogNodeDTO getImageCatalogTree() {
        String appCatalogId = EnvironmentConfig.getProperty("project.image-catalog-id", "");
        if (StringUtil.isEmptyOrWhiteSpace(appCatalogId)) {
            throw new RuntimeException("未配置 project.image-catalog-id，请指定目录标识！");
        }
        // The token returned here is kept so that it can be compared with the final token once the
        // tree has been fetched.
        String token = userInfoService.checkToken();
        //获取影像目录树
        AppCatalogNodeDTO appCatalogNodeDTO = appCatalogNodeService.getCatalogTree(appCatalogId, null,
                null, "8", false, false, false);

        // The cache is removed only after getCatalogTree has run, so the temporary user still
        // exists while the tree is read.
        if (userInfoService.getFinalToken().equals(token)) {
            //删除临时用户缓存信息
            userInfoService.removeTempUserCache(token);
        }
        filterNode(appCatalogNodeDTO);
        return appCatalogNodeDTO;
    }

    @Override
    public ImageCatalogDataNodeDTO getNodeDetail(String nodeId) {
        userInfoService.checkToken();
        AppCatalogNodeDTO catalogNode = appCatalogNodeService.getNodeDetail(nodeId);
        if (catalogNode == null) {
            // %S prints the node id in upper case in the message.
            throw new RuntimeException(String.format("应用目录节点【%S】不存在！", nodeId));
        }
        ImageCatalogDataNodeDTO imageCatalogDataNode = new ImageCatalogDataNodeDTO();
        imageCatalogDataNode.setNodeId(catalogNode.getNodeId());
        imageCatalogDataNode.setNodeName(catalogNode.getNodeName());
        //判断是否数据节点
        if (catalogNode instanceof AppCatalogDataNodeDTO) {
            DatasetDTO datasetDTO = ((AppCatalogDataNodeDTO) catalogNode).getDataset();
            // Geo and mosaic datasets name their renders differently: for geo, render feeds
            // rangeRender and snapshotRender feeds render, while mosaic maps across by name; any
            // other dataset type leaves both render fields unset.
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

    //递归移除数据类型不为21的数据节点
    private void filterNode(AppCatalogNodeDTO node) {
        // Children are filtered before their parent prunes its list, so the whole subtree is
        // cleaned bottom-up; nodes with a node type other than 1 are always kept, even when they
        // end up empty.
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::filterNode);
            // The cast assumes that every child of node type 1 is an AppCatalogDataNodeDTO.
            node.getChildren().removeIf(child -> child.getNodeType() == 1 && ((AppCatalogDataNodeDTO) child).getDatumType() != 21);
        }
    }
}
