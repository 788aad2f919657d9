/*
 * Exposes the recycle-bin API under /recycle: a client browses the catalog tree, lists a dataset's
 * recycled images page by page, then either permanently deletes or restores chosen objects by
 * dataset id and object id list. Reads go to the recycle catalog service and the two write actions
 * go to the image data edit service.
 */
package com.garralin.imagedb.api.action.dataset;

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

@RestController
@RequestMapping("/recycle")
@Api(tags = "01.03-回收站")
public class ImageRecycleController {
    /**
     * Serves only the read endpoints, the tree and the paged listing.
     */
    @Resource
    private ImgRecycleCatalogService imgRecycleCatalogService;
    /**
     * Injected as the implementation class; handles permanent delete and restore.
     */
    @Resource
    private ImageDataEditServiceImpl imageDataEditService;

    @ApiOperation(value = "01-获取资源目录树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/catalog/tree")
    public Response<ResCatalogNodeDTO> getCatalogTree(@RequestParam(required = false) String keyword) {
        // keyword is optional, and when absent null is passed straight to the service.
        return Response.ok(imgRecycleCatalogService.getCatalogTree(keyword));
    }

    @ApiOperation(value = "02-查询回收站的影像数据")
    @GetMapping("/query")
    public Response<DataQueryResult> queryRecycleImageData(@RequestParam String datasetId,
                                                           @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                           @RequestParam(required = false, defaultValue = "10") Integer rows) {
        // Pages default to index 0 with 10 rows.
        return Response.ok(imgRecycleCatalogService.queryRecycleImageData(datasetId, pageIndex, rows));
    }

    @ApiOperation(value = "03-彻底删除影像数据")
    @PostMapping("/delete")
    public Response deleteImageData(@RequestBody RecycleDataDeleteFilterDTO deleteFilterDTO) {
        // The body's deleteFile flag is forwarded with the ids, and the ok response is sent only
        // if the call returns without throwing.
        imageDataEditService.deleteImageData(deleteFilterDTO.getDatasetId(),
                deleteFilterDTO.getObjectIdList(), deleteFilterDTO.getDeleteFile());
        return Response.ok();
    }

    @ApiOperation(value = "04-恢复影像数据")
    @PostMapping("/restore")
    public Response restoreImageData(@RequestBody RecycleDataFilterDTO filterDTO) {
        // Restores the listed objects of the dataset and returns an empty ok once the service call
        // completes.
        imageDataEditService.restoreImageData(filterDTO.getDatasetId(), filterDTO.getObjectIdList());
        return Response.ok();
    }
}
