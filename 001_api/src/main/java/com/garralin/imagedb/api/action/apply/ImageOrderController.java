/*
 * Exposes HTTP endpoints under /order for the image data order lifecycle: creating, filtering and
 * paging orders, repealing, resubmitting, approving, re-preparing and deleting them, and checking,
 * permitting and downloading their data files. Each handler is a thin adapter that binds request
 * parameters, form fields or a JSON body and delegates to exactly one ImageOrderService method. It
 * adds no validation, ordering or shared state of its own. Each rule about which calls must come
 * before others lives in the service.
 */
package com.garralin.imagedb.api.action.apply;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderApprovalDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderResubmitDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderVO;
import com.garralin.imagedb.apply.service.ImageOrderService;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName ImageOrderController
 */
@RestController
@RequestMapping("/order")
@Api(tags = "05.02-影像数据订单")
public class ImageOrderController {

    /**
     * Single injected service shared by all handlers. Nothing else is stored on the controller.
     */
    @Resource
    private ImageOrderService imageOrderService;

    @ApiOperation("01-创建影像数据订单")
    @PostMapping("/create")
    public Response<String> createImageApply(@RequestBody ImageOrderCreateDTO createDTO) {
        // Unlike the resubmit and approve handlers, this one reads its DTO from a JSON body
        // through @RequestBody. The service's string result is returned as the response payload.
        return Response.ok(imageOrderService.createImageOrder(createDTO));
    }

    @ApiOperation("02-查询影像数据订单详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", required = true, value = "订单Id", paramType = "query")
    })
    @GetMapping("/detail")
    public Response<ImageOrderVO> getImageOrderDetail(
            @RequestParam(required = true) String orderId) {
        // orderId is declared required, so Spring rejects a request without it before the service
        // is called.
        return Response.ok(imageOrderService.getImageOrder(orderId));
    }

    @ApiOperation("03-查询影像数据订单下的影像数据列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", required = true, value = "订单Id", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256),不提交此参数，则使用默认值64", paramType = "query")
    })
    @GetMapping("/imageList")
    public Response<ImgPageList<ImageResult>> getImage(@RequestParam(required = true) String orderId,
                                               @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                               @RequestParam(required = false, defaultValue = "10") Integer rows,
                                               @RequestParam(required = false, defaultValue = "64") Integer size) {
        // pageIndex, rows and size fall back to 0, 10 and 64 when they are missing or empty, and
        // are then forwarded unchecked.
        return Response.ok(imageOrderService.getImageList(orderId, pageIndex, rows,size ));
    }

    @ApiOperation("04.01-查询影像数据订单列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", required = false, value = "订单状态", paramType = "query", allowableValues = "com.garralin.imagedb.apply.constant.ImageOrderStatusEnum"),
            @ApiImplicitParam(name = "number", required = false, value = "订单编号", paramType = "query"),
            @ApiImplicitParam(name = "startTime", required = false, value = "申请时间下限", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false, value = "申请时间上限", paramType = "query")
    })
    @GetMapping("/list")
    public Response<PageList<ImageOrderVO>> listImageOrder(
            @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
            @RequestParam(required = false, defaultValue = "10") Integer rows,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String number,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime) {
        // Builds the filter from the optional query parameters. Any parameter that is absent stays
        // null on the DTO, so the service has to treat null as no constraint. Dates use the
        // yyyy-MM-dd pattern, and a value that does not parse fails binding before this code runs.
        ImageOrderFilterDTO dto = new ImageOrderFilterDTO();
        dto.setNumber(number);
        dto.setStartTime(startTime);
        dto.setEndTime(endTime);
        dto.setStatus(status);
        // status is forwarded as a raw string. The allowableValues enum name only feeds the API
        // documentation and is not enforced here.
        return Response.ok(imageOrderService.listImageOrder(pageIndex, rows, dto));
    }

    @ApiOperation("04.02-查询我的影像数据订单列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", required = false, value = "订单状态", paramType = "query", allowableValues = "com.garralin.imagedb.apply.constant.ImageOrderStatusEnum"),
            @ApiImplicitParam(name = "number", required = false, value = "订单编号", paramType = "query"),
            @ApiImplicitParam(name = "startTime", required = false, value = "申请时间下限", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false, value = "申请时间上限", paramType = "query")
    })
    @GetMapping("/my/list")
    public Response<PageList<ImageOrderVO>> myListImageOrder(
            @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
            @RequestParam(required = false, defaultValue = "10") Integer rows,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String number,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime) {
        // Same filter construction as the general list above. The only difference is the service
        // method called, so any change to the filter fields should be made in both handlers.
        ImageOrderFilterDTO dto = new ImageOrderFilterDTO();
        dto.setNumber(number);
        dto.setStartTime(startTime);
        dto.setEndTime(endTime);
        dto.setStatus(status);
        return Response.ok(imageOrderService.myListImageOrder(pageIndex, rows, dto));
    }

    @ApiOperation("05-撤销影像数据订单")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "ids", required = true, value = "数据订单id，以逗号分隔", paramType = "query")
    )
    @PostMapping("/repeal")
    public Response repealImageOrder(String ids) {
        // The comma-separated ids string goes to the service whole. Being unannotated, it is bound
        // by name from the request and is null when absent.
        imageOrderService.repealImageOrder(ids);
        return Response.ok();
    }

    @ApiOperation("06-再次提交影像数据订单")
    @PostMapping("/resubmit")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", required = true, value = "订单id",paramType = "query")
    })
    public Response resubmitImageOrder(String orderId,ImageOrderResubmitDTO resubmitDTO) {
        // orderId comes from the request parameter. Because resubmitDTO has no @RequestBody,
        // Spring fills it from request parameters or form fields rather than from a JSON body.
        imageOrderService.resubmitImageOrder(orderId, resubmitDTO);
        return Response.ok();
    }

    @ApiOperation("07-审批影像数据订单")
    @PostMapping("/approve")
    public Response approveImageOrder(ImageOrderApprovalDTO dto) {
        // The approval DTO is bound from request parameters or form fields by property name, not
        // from a JSON body. Fields that are not supplied stay at their defaults.
        imageOrderService.approveImageOrder(dto);
        return Response.ok();
    }

    @ApiOperation("08-重新准备订单数据")
    @PostMapping("/reprepare")
    public Response rePreparingData(@RequestParam String orderId) {
        // orderId is required, and a missing value is rejected by Spring before the service call.
        imageOrderService.rePreparingData(orderId);
        return Response.ok();
    }

    @ApiOperation("09.01-删除影像数据订单")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "ids", required = true, value = "数据订单id，以逗号分隔", paramType = "query")
    )
    @PostMapping("/del")
    public Response delImageOrder(String ids) {
        // Deletes by internal ids, passed as one comma-separated string for the service to split.
        imageOrderService.delImageOrder(ids);
        return Response.ok();
    }

    @ApiOperation("09.02-删除影像数据订单(订单编号)")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "numbers", required = true, value = "数据订单id，以逗号分隔", paramType = "query")
    )
    @PostMapping("/del/number")
    public Response delImageOrderByNumber(String numbers) {
        // Same as the delete above, but the comma-separated string holds order numbers and is
        // routed to a separate service method.
        imageOrderService.delImageOrderByNumber(numbers);
        return Response.ok();
    }

    @ApiOperation("10-根据影像IDs获取影像数据列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "ids", required = true, value = "影像IDs", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256),不提交此参数，则使用默认值64", paramType = "query")
    })
    @PostMapping("/imageListFromIds")
    public Response<PageList<ImageResult>> getImageFromIDs(@RequestParam(required = true) String ids,
                                                           @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                           @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                           @RequestParam(required = false, defaultValue = "64") Integer size) {
        // Although mapped to POST, the ids and paging values are read as request parameters, not
        // as a body. The result is declared as PageList, while the order image list above uses
        // ImgPageList.
        return Response.ok(imageOrderService.getImageListFromIDs(ids, pageIndex, rows, size));
    }

    @ApiOperation("11-检查影像数据是否允许下载")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", value = "订单标识", required = true),
            @ApiImplicitParam(name = "dataIdArray", value = "数据ID数组", required = true)
    })
    @PostMapping("/image/data/download/check")
    public Response<List<FileDataDownloadCheckResultDTO>> getFileDataCatalog(@RequestParam String orderId,
                                                                     @RequestParam List<String> dataIdArray) {
        // Spring can bind dataIdArray either from repeated dataIdArray parameters or from one
        // comma-separated value, which it splits into the list. The per-item check results come
        // back as a list in the service's order.
        return Response.ok(imageOrderService.checkImageDataCanDownload(orderId, dataIdArray));
    }

    @ApiOperation("12-下载影像数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", value = "订单标识", required = true),
            @ApiImplicitParam(name = "dataId", value = "数据ID", required = true)
    })
    @GetMapping("/image/data/download")
    public void downloadImageData(@RequestParam String orderId,
                                  @RequestParam String dataId) {
        // Returns no value, so anything the client receives as the download must be produced
        // inside the service call.
        imageOrderService.downloadImageData(orderId, dataId);
    }

    @ApiOperation("13-获取影像数据下载许可")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", value = "订单标识", required = true),
            @ApiImplicitParam(name = "dataIdArray", value = "数据ID数组", required = true)
    })
    @PostMapping("/image/data/permit")
    public Response<List<String>> createDownloadPermit(@RequestParam String orderId,
                                                       @RequestParam List<String> dataIdArray) {
        // Takes the same orderId and dataIdArray binding as the download check. It returns the
        // strings the service creates, one list for the whole request.
        return Response.ok(imageOrderService.createDownloadPermit(orderId, dataIdArray));
    }

    @ApiOperation("14-下载影像数据(下载许可)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "permit", value = "许可", required = true)
    })
    @GetMapping("/image/data/download/permit")
    public void downloadImageDataByPermit(@RequestParam String permit) {
        // The permit string is the only input, and no orderId is bound here. As with the other
        // download handlers, the response content comes from the service.
        imageOrderService.downloadImageDataByPermit(permit);
    }


    @ApiOperation("15-导出数据清单")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "orderId", value = "订单标识", required = true)
    })
    @GetMapping("/image/data/name/list")
    public void downloadImageDataNameList(@RequestParam String orderId) {
        // Void handler. Any exported list the client gets is written by the service for the given
        // orderId.
        imageOrderService.downloadImageDataNameList(orderId);
    }
}
