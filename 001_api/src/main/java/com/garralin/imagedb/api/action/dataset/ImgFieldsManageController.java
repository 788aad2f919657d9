/*
 * Serves field management under /field/manage. It offers a field tree, detail lookup, group
 * saving, adding, editing, deleting and moving fields, and JSON export and import. Every handler
 * only forwards its parameters to the injected ImgFieldsManageService, holding no state besides
 * that reference. Except for export, results are wrapped in Response.ok, and void service calls
 * give a bare success Response.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.api.action.check.UploadFileCheck;
import com.garralin.imagedb.dataset.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgFieldEditDTO;
import com.garralin.imagedb.dataset.service.ImgFieldsManageService;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 字段管理
 */
@RestController
@RequestMapping("/field/manage")
@Api(tags = "01.01-字段管理")
public class ImgFieldsManageController {

    /**
     * Injected by Spring through javax.annotation.Resource, by name first and then by type; it is
     * the only collaborator here.
     */
    @Resource
    private ImgFieldsManageService imgFieldsManageService;

    @ApiOperation("01-获取字段列表树")
    @ApiImplicitParams({@ApiImplicitParam(name = "keyword", value = "关键字"),})
    @GetMapping("/tree")
    public Response<List<ImgTreeBaseDTO>> tree(@RequestParam(required = false) String keyword){
        // An omitted keyword is passed on as null because the parameter is optional and has no
        // default.
        return Response.ok(imgFieldsManageService.tree(keyword));
    }

    @ApiOperation("02-获取字段详情")
    @GetMapping("/detail")
    public Response<ImgTreeBaseDTO> getDetail(@RequestParam String id){
        return Response.ok(imgFieldsManageService.getDetail(id));
    }

    @ApiOperation("03-新增/编辑分组(id为空时新增)")
    @PostMapping("/group")
    public Response<String> addOrUpdateGroup(@RequestBody ImgGroupDTO groupDTO){
        // The operation text says an empty id in the body creates a group; the returned String is
        // forwarded unchanged.
        return Response.ok(imgFieldsManageService.addOrUpdateGroup(groupDTO));
    }

    @ApiOperation("04-新增字段")
    @PostMapping("/add")
    public Response<String> addField(@RequestBody ImgFieldBaseDTO addDTO){
        // Adding takes the base field DTO, while editing below takes a separate edit DTO, so the
        // two request bodies have different shapes.
        return Response.ok(imgFieldsManageService.addField(addDTO));
    }

    @ApiOperation("05-编辑字段（查询设置）")
    @PostMapping("/edit")
    public Response editField(@RequestBody ImgFieldEditDTO editDTO){
        imgFieldsManageService.editField(editDTO);
        return Response.ok();
    }

    @ApiOperation("06-删除字段")
    @PostMapping("/del")
    public Response<Integer> deleteFields(@RequestParam String ids){
        // Despite the plural name, ids is one required string parameter handed over as is; any
        // splitting happens in the service.
        return Response.ok(imgFieldsManageService.deleteFields(ids));
    }

    @ApiOperation("07-移动字段")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "字段父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)})
    @PostMapping("/move")
    public Response moveImgField(@RequestParam String id,
                             @RequestParam(required = false) String pid,
                             @RequestParam Integer order){
        // In order, 0 means no preceding sibling, and otherwise it gives the 1-based position of
        // the preceding sibling, so order=1 places the node second. If pid is absent it is null.
        imgFieldsManageService.moveImgField(id, pid, order);
        return Response.ok();
    }

    @ApiOperation("08-字段管理-导出")
    @GetMapping("/export/json")
    public void exportFields() {
        // This handler takes no request or response object and returns void, so nothing from its
        // return value reaches the client body.
        imgFieldsManageService.exportFields();
    }

    @ApiOperation("09-字段管理-导入")
    @ApiImplicitParams(@ApiImplicitParam(name = "file", value = "json文件", required = true, dataTypeClass = MultipartFile.class))
    @UploadFileCheck(supportedSuffixes = ".json")
    @PostMapping("/import/json")
    public Response<Boolean> importFields(@RequestPart MultipartFile file) {
        return Response.ok(imgFieldsManageService.importFields(file));
    }
}
