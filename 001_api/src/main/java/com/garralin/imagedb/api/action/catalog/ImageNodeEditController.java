/*
 * Exposes two POST endpoints under /catalog/image that map an application catalog node ID to the
 * node's dataset ID. The image database service then either moves an image object to the recycle
 * bin or replaces its data. Each handler looks up the node first and throws a RuntimeException
 * when it is absent, so the service is never called for an unknown node.
 */
package com.garralin.imagedb.api.action.catalog;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.dataset.dto.dataset.ImageDataEditDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageDataRecycleDTO;
import com.garralin.imagedb.dataset.service.ImageDatabaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/catalog/image")
@Api(tags = "03.03-编辑影像数据（应用目录节点）")
public class ImageNodeEditController {

    @Resource
    private ImageDatabaseService imageDatabaseService;

    @Resource
    private AppCatalogNodeService appCatalogNodeService;

    @ApiOperation("01-删除影像数据(放入回收站)")
    @PostMapping("/data/recycle")
    public Response recycleImageData(@RequestBody ImageDataRecycleDTO recycleDTO) {
        AppCatalogNode appCatalogNode=appCatalogNodeService.selectByNodeId(recycleDTO.getNodeId());
        if(appCatalogNode==null){
            // The uppercase %S conversion prints the node ID in upper case within the message.
            throw new RuntimeException(String.format("应用目录节点【%S】不存在！", recycleDTO.getNodeId()));
        }
        // The dataset is taken from the stored node rather than from the request, so callers
        // identify data only by node and object ID.
        imageDatabaseService.recycleImageData(appCatalogNode.getDatasetId(), recycleDTO.getObjectId());
        return Response.ok();
    }

    @ApiOperation("02-编辑影像数据")
    @PostMapping("/data/edit")
    public Response editImageData(@RequestBody ImageDataEditDTO editDTO) {
        AppCatalogNode appCatalogNode=appCatalogNodeService.selectByNodeId(editDTO.getNodeId());
        if(appCatalogNode==null){
            throw new RuntimeException(String.format("应用目录节点【%S】不存在！", editDTO.getNodeId()));
        }
        // The edit payload is passed through unchanged.
        imageDatabaseService.editImageData(appCatalogNode.getDatasetId(), editDTO.getObjectId(), editDTO.getData());
        return Response.ok();
    }
}
