/*
 * Exposes REST endpoints for image datasets under /datasource/datum/image: creating one, listing
 * those of a data source, reading and repairing snapshot paths, and reading or choosing a vector
 * render style. Each handler passes its parameters or body straight to the injected
 * ImageDatabaseService and wraps the result with Response.ok or ResponseDatasetList.ok. The only
 * work done here is turning the comma-separated datumTypes query value into enum constants before
 * listing.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.ImageDatasetCreateDTO;
import com.garralin.imagedb.dataset.dto.SnapshotPathRepairDTO;
import com.garralin.imagedb.dataset.service.ImageDatabaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 影像数据集相关接口
 */
@RestController
@RequestMapping({"/datasource/datum/image"})
@Api(
        tags = {"02.01-影像数据集"}
)
public class ImageDatabaseController {
    // Filled in by the container through @Resource after construction; every handler dereferences
    // it, so the controller only works as a managed bean.
    @Resource
    private ImageDatabaseService imageDatabaseService;

    @ApiOperation("01-创建影像数据集")
    @PostMapping({"/dataset"})
    public Response<String> createDatumDataset(@RequestBody ImageDatasetCreateDTO createDTO) {
        return Response.ok(this.imageDatabaseService.createImageDataset(createDTO));
    }

    @ApiOperation("02-获取影像数据集列表")
    @ApiImplicitParams({@ApiImplicitParam(
            name = "dsKey",
            value = "数据源标识",
            required = true,
            paramType = "query"
    ), @ApiImplicitParam(
            name = "datumTypes",
            value = "文件数据集类型",
            paramType = "query",
            allowableValues = "com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum"
    ), @ApiImplicitParam(
            name = "keyword",
            value = "名称过滤",
            paramType = "query"
    ), @ApiImplicitParam(
            name = "pageIndex",
            value = "分页索引",
            paramType = "query"
    ), @ApiImplicitParam(
            name = "rows",
            value = "每页数量",
            paramType = "query"
    )})
    @GetMapping({"/dataset/list"})
    public ResponseDatasetList<SimpleDatasetDTO> listDatumDataset(@RequestParam String dsKey, @RequestParam(required = false) String datumTypes, @RequestParam(required = false) String keyword, @RequestParam(required = false) Integer pageIndex, @RequestParam(required = false) Integer rows) {
        // Starts as an empty list so that an absent or empty datumTypes still hands the service a
        // non-null list.
        List<ImageDatasetTypeEnum> datasetTypes = new ArrayList<>();
        if (StringUtil.isNotEmpty(datumTypes)) {
            // Splits on commas and maps each piece through Integer.valueOf and then
            // ImageDatasetTypeEnum.getByValue, so "1,3" yields the constants for values 1 and 3. A
            // piece such as "a" or " 3" makes Integer.valueOf throw NumberFormatException, and the
            // request fails.
            datasetTypes = StringUtil.split(datumTypes, ",", (t) -> {
                return ImageDatasetTypeEnum.getByValue(Integer.valueOf(t));
            });
        }

        // pageIndex and rows stay null when omitted and are passed on unchanged, so any paging
        // defaults are left to the service.
        return ResponseDatasetList.ok(this.imageDatabaseService.listImageDataset(dsKey, datasetTypes, keyword, pageIndex, rows));
    }

    @ApiOperation("03-获取影像数据集快视图路径列表")
    @ApiImplicitParams({@ApiImplicitParam(
            name = "datasetId",
            value = "影像数据集标识",
            required = true,
            paramType = "query"
    )})
    @GetMapping({"/dataset/snapshot/path/list"})
    public Response<List<String>> getSnapshotPathList(@RequestParam String datasetId) {
        return Response.ok(this.imageDatabaseService.getSnapshotPathList(datasetId));
    }

    @ApiOperation("04-修复影像数据集快视图路径")
    @PostMapping({"/dataset/snapshot/path/repair"})
    public Response<Boolean> repairSnapshotPath(@RequestBody List<SnapshotPathRepairDTO> snapshotPathList) {
        this.imageDatabaseService.repairSnapshotPath(snapshotPathList);
        // The reply is true whenever the service call returns; a failure can only surface as an
        // exception thrown from it.
        return Response.ok(true);
    }

    @ApiOperation("05-获取矢量渲染索引样式")
    @GetMapping({"/vector/style"})
    public Response<VectorRenderStyleDTO> getVectorRenderStyle(@RequestParam String datasetId) {
        return Response.ok(this.imageDatabaseService.getVectorRenderStyle(datasetId));
    }

    @ApiOperation("06-选择矢量渲染索引样式")
    @PutMapping({"/vector/style"})
    public Response chooseVectorRenderStyle(@RequestParam String datasetId, @RequestParam String styleId) {
        this.imageDatabaseService.chooseVectorRenderStyle(datasetId, styleId);
        // Replies with a successful response that has no data; the chosen style is not echoed
        // back.
        return Response.ok();
    }

    // The no-argument constructor used to create the bean; the service field stays null until
    // injection completes.
    public ImageDatabaseController() {
    }
}
