/*
 * Exposes management of image fields and their groups under /field/manage, forwarding each request
 * to ImgFieldsManageService. Besides tree, detail, group create-or-update, add, edit, delete and
 * move, it offers export and import of fields as JSON, with import taking a multipart upload.
 * Every handler except export wraps the service result, or nothing, in Response.ok. Export returns
 * void and builds no envelope here.
 */
package com.garralin.imagedb.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.config.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.config.dto.ImgGroupDTO;
import com.garralin.imagedb.config.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.config.dto.edit.ImgFieldEditDTO;
import com.garralin.imagedb.config.service.ImgFieldsManageService;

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
 * 字段管理相关服务
 */
@RestController
@RequestMapping("/field/manage")
@Api(tags = "01.01-字段管理")
public class ImgFieldsManageController {

    /**
     * The controller's only dependency; each handler makes a single call to it.
     */
    @Resource
    private ImgFieldsManageService imgFieldsManageService;

    @ApiOperation(value = "01-获取字段列表树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping(value = "/tree")
    public Response<List<ImgTreeBaseDTO>> tree(@RequestParam(required = false) String keyword){
        // keyword is optional, and when it is absent, null is passed to the service.
        return Response.ok(imgFieldsManageService.tree(keyword));
    }

    @ApiOperation(value = "02-获取字段详情")
    @GetMapping(value = "/detail")
    public Response<ImgTreeBaseDTO> getDetail(@RequestParam String id){
        return Response.ok(imgFieldsManageService.getDetail(id));
    }

    @ApiOperation(value = "03-新增/编辑分组(id为空时新增)")
    @PostMapping(value = "/group")
    public Response<String> addOrUpdateGroup(@RequestBody ImgGroupDTO groupDTO){
        return Response.ok(imgFieldsManageService.addOrUpdateGroup(groupDTO));
    }

    @ApiOperation(value = "04-新增字段")
    @PostMapping(value = "/add")
    public Response<String> addField(@RequestBody ImgFieldBaseDTO addDTO){
        // Adding and editing are separate endpoints. Adding takes ImgFieldBaseDTO and returns the
        // service's String, while editing takes ImgFieldEditDTO and returns no data.
        return Response.ok(imgFieldsManageService.addField(addDTO));
    }

    @ApiOperation(value = "05-编辑字段（查询设置）")
    @PostMapping(value = "/edit")
    public Response editField(@RequestBody ImgFieldEditDTO editDTO){
        imgFieldsManageService.editField(editDTO);
        return Response.ok();
    }

    @ApiOperation(value = "06-删除字段")
    @PostMapping(value = "/del")
    public Response<Integer> deleteFields(@RequestParam String ids){
        // ids arrives as one request parameter and is handed over without splitting, so any format
        // for several ids is parsed by the service. The Integer result is returned as data.
        return Response.ok(imgFieldsManageService.deleteFields(ids));
    }

    @ApiOperation(value = "07-移动字段")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "字段父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping(value = "/move")
    public Response moveImgField(@RequestParam String id,
                                 @RequestParam(required = false) String pid,
                                 @RequestParam Integer order){
        // order counts siblings from 1 and names the one that will precede the field after the
        // move. For example, 0 makes it the first child of pid, and 2 puts it directly after the
        // second sibling. A missing pid reaches the service as null.
        imgFieldsManageService.moveImgField(id,pid,order);
        return Response.ok();
    }

    @ApiOperation(value = "08-字段管理-导出")
    @GetMapping(value = "/export/json")
    public void exportFields(){
        // Unlike every other handler here, this returns void and wraps nothing in Response.
        // Because it is a GET, a plain link can trigger it.
        imgFieldsManageService.exportFields();
    }

    @ApiOperation(value = "09-字段管理-导入")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "json文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".json"})
    @PostMapping(value = "/import/json")
    public Response<Boolean> importFields(@RequestPart MultipartFile file){
        // @RequestPart binds the multipart part named file, and @UploadFileCheck lists .json as
        // the only supported suffix. The Boolean the service returns is sent back as the response
        // data.
        return Response.ok(imgFieldsManageService.importFields(file));
    }

}
