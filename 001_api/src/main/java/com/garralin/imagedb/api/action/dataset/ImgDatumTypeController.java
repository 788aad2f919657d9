/*
 * Serves the image type model catalogue under /datum/type. It offers a tree, a flat list, detail
 * lookup, saving of groups, models and a model's fields, delete, move and an Excel export of a
 * model's field template. Each handler passes its request data straight to the injected
 * ImgDatumTypeService and keeps no state of its own beyond that reference. JSON handlers wrap the
 * service result in Response.ok, while the export writes through the servlet response and returns
 * nothing.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeEditDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeFieldEditDTO;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 影像类型模型
 */
@RestController
@RequestMapping("/datum/type")
@Api(tags ="01.02-影像类型模型")
public class ImgDatumTypeController {

    /**
     * Injected by Spring through javax.annotation.Resource, which matches by field name first and
     * then by type; every handler below depends on it.
     */
    @Resource
    private ImgDatumTypeService imgDatumTypeService;

    @ApiOperation("01-获取影像类型模型列表树")
    @ApiImplicitParams({@ApiImplicitParam(name = "keyword", value = "关键字"),})
    @GetMapping("/tree")
    public Response<List<ImgTreeBaseDTO>> tree(@RequestParam(required = false) String keyword){
        // With required set to false and no default value, an omitted keyword reaches the service
        // as null.
        return Response.ok(imgDatumTypeService.tree(keyword));
    }

    @ApiOperation("02-获取影像类型模型列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "keyword", value = "关键字"),})
    @GetMapping("/list")
    public Response<List<ImgDatumTypeDTO>> list(@RequestParam(required = false) String keyword){
        return Response.ok(imgDatumTypeService.list(keyword));
    }

    @ApiOperation("03-获取影像类型模型详情")
    @GetMapping("/detail")
    public Response<ImgTreeBaseDTO> getDetail(@RequestParam String id){
        // The id is required, so Spring rejects a request without it with a 400 error before the
        // service is called.
        return Response.ok(imgDatumTypeService.getDetail(id));
    }

    @ApiOperation("04-新增/编辑分组(id为空时新增)")
    @PostMapping("/group")
    public Response<String> addOrUpdateGroup(@RequestBody ImgGroupDTO groupDTO){
        // The operation text says an empty id creates a group and a present id updates one; the
        // service's String result is returned unchanged.
        return Response.ok(imgDatumTypeService.addOrUpdateGroup(groupDTO));
    }

    @ApiOperation("05-新增/编辑影像类型模型(id为空时新增)")
    @PostMapping("/model")
    public Response<String> addOrUpdateDatumType(@RequestBody ImgDatumTypeEditDTO datumTypeDTO){
        return Response.ok(imgDatumTypeService.addOrUpdateDatumType(datumTypeDTO));
    }

    @ApiOperation("06-保存影像类型模型的字段信息")
    @PostMapping("/model/fields")
    public Response addOrUpdateDatumType(@RequestBody ImgDatumTypeFieldEditDTO editDTO){
        imgDatumTypeService.saveDatumTypeFields(editDTO);
        // The save returns nothing, so the client gets a bare success Response with no payload.
        return Response.ok();
    }


    @ApiOperation("07-删除影像类型模型")
    @PostMapping("/del")
    public Response<Integer> deleteDatumType(@RequestParam String id){
        // The id comes as a query parameter even on this POST, and the service's Integer result is
        // passed through as is.
        return Response.ok(imgDatumTypeService.deleteDatumType(id));
    }

    @ApiOperation("08-移动影像类型模型")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "报表父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)})
    @PostMapping("/move")
    public Response moveDatumType(@RequestParam String id,
                                  @RequestParam(required = false) String pid,
                                  @RequestParam Integer order){
        // Here order is the 1-based position of the sibling that ends up just before the moved
        // node, and 0 means it has no preceding sibling. For example, to make the node the third
        // child, send order=2. If pid is omitted it arrives as null.
        imgDatumTypeService.moveDatumType(id, pid, order);
        return Response.ok();
    }


    @GetMapping("/export/fields/excel")
    @ApiOperation("09-导出影像类型模型字段模板(Excel)")
    public void exportDatumType(@RequestParam String id,
                         HttpServletRequest request,
                         HttpServletResponse response){
        // The handler returns void and passes the servlet request and response on, so the Excel
        // output goes straight to the response rather than into a Response wrapper.
        imgDatumTypeService.exportDatumType(id, request, response);
    }
}
