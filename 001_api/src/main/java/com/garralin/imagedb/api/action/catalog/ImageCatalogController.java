/*
 * Serves read-only GET endpoints under /image/catalog. Each handler passes its input straight to
 * the injected ImageCatalogService and wraps the result in Response.ok, keeping no state and
 * needing no call order.
 */
package com.garralin.imagedb.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.catalog.ImageCatalogDataNodeDTO;
import com.garralin.imagedb.apply.service.ImageCatalogService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/image/catalog")
@Api(tags = "07.01-目录树（乌鲁木齐需求，外部调用）")
public class ImageCatalogController {

    @Resource
    private ImageCatalogService imageCatalogService;


    @GetMapping("/token")
    public Response<String> getFinalToken(){
        return Response.ok(imageCatalogService.getFinalToken());
    }

    @GetMapping("/tree")
    public Response<AppCatalogNodeDTO> getImageCatalogTree(){
        return Response.ok(imageCatalogService.getImageCatalogTree());
    }

    /**
     * nodeId is a required query parameter, so Spring rejects a request that lacks it before the
     * service is called.
     */
    @GetMapping("/node/detail")
    public Response<ImageCatalogDataNodeDTO> getNodeDetail(@RequestParam String nodeId){
        return Response.ok(imageCatalogService.getNodeDetail(nodeId));
    }
}
