/*
 * Exposes the recycle bin over HTTP under /recycle. Browsing its catalog tree and listing one
 * dataset's recycled image data go through ImgRecycleCatalogService, while permanent deletion and
 * restoration go through ImageDataEditServiceImpl. Each handler unpacks its request, makes one
 * service call and wraps the outcome, or nothing, in Response.ok. The controller keeps no state of
 * its own.
 */
package com.garralin.imagedb.api.action.config;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.dataset.dto.recycle.RecycleDataDeleteFilterDTO;
import com.garralin.imagedb.dataset.dto.recycle.RecycleDataFilterDTO;
import com.garralin.imagedb.dataset.service.ImgRecycleCatalogService;
import com.garralin.imagedb.dataset.service.impl.ImageDataEditServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 回收站相关服务
 */
@RestController
@RequestMapping("/recycle")
@Api(tags = "01.03-回收站")
public class ImageRecycleController {

    @Resource
    private ImgRecycleCatalogService imgRecycleCatalogService;

    /**
     * Used only by the delete and restore endpoints.
     */
    @Resource
    private ImageDataEditServiceImpl imageDataEditService;

    @ApiOperation(value = "01-获取资源目录树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping(value = "/catalog/tree")
    public Response<ResCatalogNodeDTO> getCatalogTree(@RequestParam(required = false) String keyword){
        // keyword is optional, so when the request leaves it out, null is passed straight to the
        // service.
        return Response.ok(imgRecycleCatalogService.getCatalogTree(keyword));
    }

    @ApiOperation(value = "02-查询回收站的影像数据")
    @GetMapping(value = "/query")
    public Response<DataQueryResult> queryRecycleImageData(@RequestParam String datasetId){
        return Response.ok(imgRecycleCatalogService.queryRecycleImageData(datasetId));
    }

    @ApiOperation(value = "03-彻底删除影像数据")
    @PostMapping(value = "/delete")
    public Response deleteImageData(@RequestBody RecycleDataDeleteFilterDTO deleteFilterDTO){
        // The three DTO values are passed by position, and the deleteFile flag is forwarded
        // unchanged, so the service decides what it means.
        imageDataEditService.deleteImageData(deleteFilterDTO.getDatasetId(),
                deleteFilterDTO.getObjectIdList(), deleteFilterDTO.getDeleteFile());
        // Only an empty success envelope comes back; nothing here catches exceptions, so a service
        // failure propagates instead of reaching this line.
        return Response.ok();
    }

    @ApiOperation(value = "04-恢复影像数据")
    @PostMapping(value = "/restore")
    public Response restoreImageData(@RequestBody RecycleDataFilterDTO filterDTO){
        // Unlike delete, restore forwards only the dataset id and object ids, with no file flag.
        imageDataEditService.restoreImageData(filterDTO.getDatasetId(), filterDTO.getObjectIdList());
        return Response.ok();
    }


}
