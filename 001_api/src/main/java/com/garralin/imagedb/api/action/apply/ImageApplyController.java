/*
 * Exposes HTTP endpoints under /apply for creating, paging and deleting image data applications,
 * and for paging or removing the images held in one application. Every handler binds its request
 * parameters or JSON body and makes a single call to the injected ImageApplyService, wrapping any
 * result in Response.ok. The class keeps no state of its own beyond that service reference.
 */
package com.garralin.imagedb.api.action.apply;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.apply.ImageApplyCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageApplyVO;
import com.garralin.imagedb.apply.service.ImageApplyService;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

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
 * @ClassName ImageApplyController
 * @Description 影像数据申请
 */
@RestController
@RequestMapping("/apply")
@Api(tags = "05.01-影像数据申请")
public class ImageApplyController {

    /**
     * Injected by the container; every handler in this class goes through this one service
     * instance.
     */
    @Resource
    private ImageApplyService imageApplyService;

    @ApiOperation("01-创建影像数据申请")
    @PostMapping("/create")
    public Response<String> createImageApply(@RequestBody ImageApplyCreateDTO createDTO) {
        // The DTO is read from the JSON request body, and the string the service returns is handed
        // back unchanged inside the success response.
        return Response.ok(imageApplyService.createImageApply(createDTO));
    }

    @ApiOperation("02-查询影像数据申请")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
    })
    @GetMapping("/list")
    public Response<PageList<ImageApplyVO>> listImageApply(
            @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
            @RequestParam(required = false, defaultValue = "10") Integer rows) {
        // Spring applies the defaults when a parameter is missing or empty, so a request such as
        // "?rows=" reaches the service as pageIndex 0 and rows 10.
        return Response.ok(imageApplyService.getImageApplyList(pageIndex, rows));
    }

    @ApiOperation("03-删除影像数据申请")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "ids", required = true, value = "数据id，以逗号分隔", paramType = "query")
    )
    @PostMapping("/del")
    public Response delImageApply(String ids) {
        // The ids arrive as one raw comma-separated string, and any splitting happens in the
        // service. With no annotation, Spring binds the request parameter of the same name, and a
        // missing ids passes null.
        imageApplyService.delImageApply(ids);
        return Response.ok();
    }

    @ApiOperation("11-查询某个影像数据申请下的影像数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applyId", required = true, value = "数据申请id", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256),不提交此参数，则使用默认值64", paramType = "query"),
    })
    @GetMapping("/image/list")
    public Response<ImgPageList<ImageResult>> listImage(@RequestParam String applyId,
                                                        @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                        @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                        @RequestParam(required = false, defaultValue = "64") Integer size) {
       // size is passed as given, with 64 when it is omitted. No check here limits it to 64, 128
       // or 256.
       return Response.ok(imageApplyService.getImageList(applyId,pageIndex,rows, size));
    }

    @ApiOperation("12-删除某个影像数据申请下的影像数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applyId", required = true, value = "数据申请ID", paramType = "query"),
            @ApiImplicitParam(name = "ids", required = true, value = "数据id，以逗号分隔", paramType = "query")
    })
    @PostMapping("/image/del")
    public Response delImage(String applyId, String ids) {
        // applyId and ids are both bound without annotations, so either one is null when absent.
        // The ids string is forwarded still joined by commas.
        imageApplyService.delImage(applyId, ids);
        return Response.ok();
    }
}
