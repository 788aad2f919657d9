/*
 * Exposes the image-data requirement workflow over HTTP: create, paged listing of all or of the
 * caller's own requirements, repeal by id list, and approval. Each handler only binds request
 * input and delegates to ImageRequirementService. The two list endpoints first translate query
 * parameters into an ImageRequirementFilterDTO, while the others forward the body or raw string as
 * received. Results are wrapped with Response.ok, and handlers whose service call returns nothing
 * answer with an empty Response.ok().
 */
package com.garralin.imagedb.api.action.requirement;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementApprovalDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementCreateDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementFilterDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementVO;
import com.garralin.imagedb.apply.service.ImageRequirementService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 影像数据需求表现层
 */
@RestController
@RequestMapping({"/requirement"})
@Api(tags = "05.03-影像数据需求")
public class ImageRequirementController {

    // This single collaborator is shared by all handlers; the controller holds no per-request
    // state.
    @Resource
    private ImageRequirementService imageRequirementService;

    @ApiOperation(value = "01-创建影像数据需求")
    @PostMapping("/create")
    public Response<String> createImageRequirement(@RequestBody ImageRequirementCreateDTO createDTO) {
        // The JSON body is bound straight into the create DTO with no validation annotation here,
        // so field checks are left to the service. The returned string goes back to the caller
        // unchanged.
        return Response.ok(imageRequirementService.createImageRequirement(createDTO));
    }

    // Unlike myListImageRequirement, this calls listImageRequirement on the service; which records
    // each returns is decided there. When omitted, pageIndex defaults to 0 and rows to 10.
    @ApiOperation(value = "02.01-查询影像数据需求列表")
    @GetMapping(value = "/list")
    @ApiImplicitParams({
            // startTime and endTime must match yyyy-MM-dd, per the @DateTimeFormat on the
            // parameters. A value in another format fails binding, and the handler is not called.
            @ApiImplicitParam(name = "pageIndex", required = false,
                    defaultValue = "0", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", required = false,
                    defaultValue = "10", value = "每页数量", paramType = "query"),
            @ApiImplicitParam(name = "status", required = false, allowableValues = "com.garralin.imagedb.apply.constant.ImageRequirementStatusEnum",
                    value = "订单状态", paramType = "query"),
            @ApiImplicitParam(name = "key", required = false,
                    value = "关键字", paramType = "query"),
            @ApiImplicitParam(name = "startTime", required = false,
                    value = "申请时间下限", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false,
                    value = "申请时间上限", paramType = "query")
    })
    public Response<PageList<ImageRequirementVO>> listImageRequirement(@RequestParam(required = false,
            defaultValue = "0") Integer pageIndex,
                                                                       @RequestParam(required = false,
                                                                               defaultValue = "10") Integer rows,
                                                                       @RequestParam(required = false) Integer status,
                                                                       @RequestParam(required = false) String key,
                                                                       @RequestParam(required = false)
                                                                       @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
                                                                       @RequestParam(required = false)
                                                                       @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime
    ) {
        // A fresh filter DTO is built per request. pageIndex and rows are never null here because
        // their request parameters carry defaults.
        ImageRequirementFilterDTO dto = new ImageRequirementFilterDTO();
        dto.setKey(key);
        dto.setStartTime(startTime);
        dto.setEndTime(endTime);
        // String.valueOf on a null Integer would yield the text "null", so the guard keeps an
        // absent status as a real null. For example, status=3 becomes "3".
        dto.setStatus(status != null ? String.valueOf(status) : null);
        dto.setPageIndex(pageIndex);
        dto.setRows(rows);
        return Response.ok(imageRequirementService.listImageRequirement(dto));
    }

    // Uses the same parameters and filter building as the general list; only the service method
    // differs, so a change to one filter must be mirrored in the other.
    @ApiOperation(value = "02.02-查询我的影像数据需求列表")
    @GetMapping(value = "/my/list")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", required = false,
                    defaultValue = "0", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", required = false,
                    defaultValue = "10", value = "每页数量", paramType = "query"),
            @ApiImplicitParam(name = "status", required = false, allowableValues = "com.garralin.imagedb.apply.constant.ImageRequirementStatusEnum",
                    value = "订单状态", paramType = "query"),
            @ApiImplicitParam(name = "key", required = false,
                    value = "关键字", paramType = "query"),
            @ApiImplicitParam(name = "startTime", required = false,
                    value = "申请时间下限", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false,
                    value = "申请时间上限", paramType = "query")
    })
    public Response<PageList<ImageRequirementVO>> myListImageRequirement(@RequestParam(required = false,
            defaultValue = "0") Integer pageIndex,
                                                                         @RequestParam(required = false,
                                                                                 defaultValue = "10") Integer rows,
                                                                         @RequestParam(required = false) Integer status,
                                                                         @RequestParam(required = false) String key,
                                                                         @RequestParam(required = false)
                                                                         @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
                                                                         @RequestParam(required = false)
                                                                         @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime
    ) {
        ImageRequirementFilterDTO dto = new ImageRequirementFilterDTO();
        dto.setKey(key);
        dto.setStartTime(startTime);
        dto.setEndTime(endTime);
        dto.setStatus(status != null ? String.valueOf(status) : null);
        dto.setPageIndex(pageIndex);
        dto.setRows(rows);
        // The filter carries no user field, so narrowing to the caller's own records happens
        // inside myListImageRequirement.
        return Response.ok(imageRequirementService.myListImageRequirement(dto));
    }

    @ApiOperation(value = "03-撤销影像数据需求")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "ids", required = true,
                    value = "数据订单id，以逗号分隔", paramType = "query")
    })
    @PostMapping(value = "/repeal")
    public Response repealImageRequirement(String ids) {
        // ids has no annotation, so Spring binds it from a request parameter of that name, and it
        // is null when absent. The comma-separated text is passed whole; splitting and handling of
        // empty entries are left to the service.
        imageRequirementService.repealImageRequirement(ids);
        return Response.ok();
    }

    @ApiOperation(value = "04-审批/再次审批影像数据需求")
    @PostMapping(value = "/approve")
    public Response approveImageRequirement(@RequestBody ImageRequirementApprovalDTO dto) {
        // One body type serves both first and repeated approval. The handler returns an empty
        // success once the service call completes without throwing.
        imageRequirementService.approveImageRequirement(dto);
        return Response.ok();
    }
}
