/*
 * Exposes listing, detail, create-or-update, delete and reordering of image datum type models and
 * their groups under /datum/type, and hands every operation to ImgDatumTypeService. Read endpoints
 * take an optional keyword or a required id. Writes take JSON bodies for groups, models and model
 * fields, and query parameters for delete and move. Each handler makes exactly one service call
 * and wraps its result, or nothing, in Response.ok, so all validation and persistence rules live
 * in the service.
 */
package com.garralin.imagedb.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.config.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.config.dto.ImgGroupDTO;
import com.garralin.imagedb.config.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.config.dto.edit.ImgDatumTypeEditDTO;
import com.garralin.imagedb.config.dto.edit.ImgDatumTypeFieldEditDTO;
import com.garralin.imagedb.config.service.ImgDatumTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 影像类型管理相关服务
 */
@RestController
@RequestMapping("/datum/type")
@Api(tags = "01.02-影像类型模型")
public class ImgDatumTypeController {

    /**
     * The controller's only dependency; every endpoint below delegates to it.
     */
    @Resource
    private ImgDatumTypeService imgDatumTypeService;

    @ApiOperation(value = "01-获取影像类型模型列表树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping(value = "/tree")
    public Response<List<ImgTreeBaseDTO>> tree(@RequestParam(required = false) String keyword){
        // Returns the nested ImgTreeBaseDTO form, while /list below returns flat ImgDatumTypeDTO
        // items for the same optional keyword.
        return Response.ok(imgDatumTypeService.tree(keyword));
    }

    @ApiOperation(value = "02-获取影像类型模型列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping(value = "/list")
    public Response<List<ImgDatumTypeDTO>> list(@RequestParam(required = false) String keyword) {
        return Response.ok(imgDatumTypeService.list(keyword));
    }

    @ApiOperation(value = "03-获取影像类型模型详情")
    @GetMapping(value = "/detail")
    public Response<ImgTreeBaseDTO> getDetail(@RequestParam String id){
        return Response.ok(imgDatumTypeService.getDetail(id));
    }

    @ApiOperation(value = "04-新增/编辑分组(id为空时新增)")
    @PostMapping(value = "/group")
    public Response<String> addOrUpdateGroup(@RequestBody ImgGroupDTO groupDTO){
        // Whether this creates or updates is decided by the service from the body's id, and the
        // String it returns is passed back unchanged.
        return Response.ok(imgDatumTypeService.addOrUpdateGroup(groupDTO));
    }

    @ApiOperation(value = "05-新增/编辑影像类型模型(id为空时新增)")
    @PostMapping(value = "/model")
    public Response<String> addOrUpdateDatumType(@RequestBody ImgDatumTypeEditDTO datumTypeDTO){
        return Response.ok(imgDatumTypeService.addOrUpdateDatumType(datumTypeDTO));
    }

    @ApiOperation(value = "06-保存影像类型模型的字段信息")
    @PostMapping(value = "/model/fields")
    public Response addOrUpdateDatumType(@RequestBody ImgDatumTypeFieldEditDTO editDTO){
        imgDatumTypeService.saveDatumTypeFields(editDTO);
        return Response.ok();
    }

    @ApiOperation(value = "07-删除影像类型模型")
    @PostMapping(value = "/del")
    public Response<Integer> deleteDatumType(@RequestParam String id){
        // Uses POST with a query parameter rather than a body, and the Integer from the service is
        // returned as the response data.
        return Response.ok(imgDatumTypeService.deleteDatumType(id));
    }

    @ApiOperation(value = "08-移动影像类型模型")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "报表父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping(value = "/move")
    public Response moveDatumType(@RequestParam String id,
                                    @RequestParam(required = false) String pid,
                                    @RequestParam Integer order){
        // order is the rank of the sibling that will sit just before the node after the move. To
        // make it the first child of pid, send 0; to place it right after the third sibling, send
        // 3. pid may be omitted, in which case null reaches the service.
        imgDatumTypeService.moveDatumType(id,pid,order);
        return Response.ok();
    }

}
