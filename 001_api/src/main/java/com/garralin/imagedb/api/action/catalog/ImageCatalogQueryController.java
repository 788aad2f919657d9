/*
 * Serves GET lookups of extended sample information under /image/catalog/query. Each lookup takes
 * a node id and an object id and hands them to ImageCatalogQueryService. The tile lookup returns a
 * list of samples, while the image lookup returns a single result object. Both wrap the service
 * result in Response.ok without further checks.
 */
package com.garralin.imagedb.api.action.catalog;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.dataset.dto.query.catalog.ImageSampleDataQueryResultDTO;
import com.garralin.imagedb.dataset.dto.query.catalog.TileSampleDTO;
import com.garralin.imagedb.dataset.service.ImageCatalogQueryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/image/catalog/query")
@Api(tags = "08-目录查询")
public class ImageCatalogQueryController {
    @Resource
    private ImageCatalogQueryService imageCatalogQueryService;

    @ApiOperation("01-瓦片样本i查询扩展信息查询")
    @GetMapping("/tile/sample")
    public Response<List<TileSampleDTO>> queryTileSample(@RequestParam String nodeId, @RequestParam String objectId){
        // nodeId and objectId are both required, so a missing one fails parameter binding and the
        // service never runs. An empty list from the service is still returned as a successful
        // Response.
        return Response.ok(imageCatalogQueryService.queryTileSample(nodeId,objectId));
    }

    @ApiOperation("02-影像样本i查询扩展信息查询")
    @GetMapping("/image/sample")
    public Response<ImageSampleDataQueryResultDTO> queryImageSample(@RequestParam String nodeId, @RequestParam String objectId){
        // Takes the same parameter pair as the tile lookup, but the service yields one result
        // object instead of a list.
        return Response.ok(imageCatalogQueryService.queryImageSample(nodeId,objectId));
    }

}
