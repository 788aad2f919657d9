/*
 * Exposes two POST endpoints for image dataset entries, each unpacking a JSON body and passing its
 * dataset id and object id to the injected image database service. The edit endpoint also passes
 * the body's data, and both reply with a bare success response.
 */
package com.garralin.imagedb.api.action.dataset;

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

/**
 * 编辑影像数据集接口
 */
@Api(tags = "02.02-编辑影像数据集")
@RestController
@RequestMapping("/datasource/datum/image")
public class ImageDataEditController {

    /**
     * Injected by the container and shared by both endpoints.
     */
    @Resource
    private ImageDatabaseService imageDatabaseService;

    @ApiOperation("01-删除影像数据(放入回收站)")
    @PostMapping("/data/recycle")
    public Response recycleImageData(@RequestBody ImageDataRecycleDTO recycleDTO) {
        imageDatabaseService.recycleImageData(recycleDTO.getDatasetId(), recycleDTO.getObjectId());
        // Reached only if the service call returns normally, since any exception it throws
        // propagates out of this method.
        return Response.ok();
    }

    @ApiOperation("02-编辑影像数据")
    @PostMapping("/data/edit")
    public Response editImageData(@RequestBody ImageDataEditDTO editDTO) {
        // The data payload goes on as received, with no check on it here.
        imageDatabaseService.editImageData(editDTO.getDatasetId(), editDTO.getObjectId(), editDTO.getData());
        return Response.ok();
    }
}
