/*
 * REST endpoints under /browse/query for searching images, fetching thumbnails and details,
 * analysing coverage and exporting. Each handler binds the request, hands it to the injected
 * ImageQueryService and, except for the two void export handlers, wraps the service result in
 * Response.ok. The three handlers that take an ImageQueryFilterDTO rewrite its classify codes in
 * place before delegating, so the service sees "_" where the client sent "/". The controller keeps
 * no state of its own beyond the shared service reference.
 */
package com.garralin.imagedb.api.action.query;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageExportFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryDataIdFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;
import com.garralin.imagedb.dataset.service.ImageQueryService;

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
 * The class-level mapping prefixes every handler path, so "/image" below is served at
 * /browse/query/image.
 */
@RestController
@RequestMapping("/browse/query")
@Api(tags = "03.01-影像查询")
public class ImageQueryController {

    /**
     * A single service instance is shared by all requests; the controller only forwards to it.
     */
    @Resource
    private ImageQueryService imageQueryService;

    @ApiOperation("01-影像查询(分页查询)")
    @PostMapping(value = "/image")
    public Response<ImageQueryResult> query(@RequestBody ImageQueryFilterDTO filterDTO){
        //处理分类编码，数据库存在_
        if (filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0) {
            // An empty or null list skips the loop. Otherwise each entry is replaced in the DTO's
            // own list through set(i), so the mutated filter is what reaches the service. For
            // example, "A/B/C" becomes "A_B_C". Every "/" is replaced, not just the first.
            for (int i = 0; i < filterDTO.getClassifyArray().size(); i++) {
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        // The result is paged according to fields carried inside filterDTO, not extra request
        // parameters.
        return Response.ok(imageQueryService.queryByGeometry(filterDTO));
    }

    @ApiOperation("01.01-影像查询(全部范围的dataId)")
    @PostMapping(value = "/image/range")
    public Response<ImageRangeDTO> queryDataIds(@RequestBody ImageQueryFilterDTO filterDTO){
        //处理分类编码，数据库存在_
        if (filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0) {
            // This is the same rewrite as in query, so the paged search and this full dataId range
            // read classify codes the same way for an identical filter.
            for (int i = 0; i < filterDTO.getClassifyArray().size(); i++) {
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/","_"));
            }
        }
        return Response.ok(imageQueryService.queryDataIds(filterDTO));
    }

    @ApiOperation("01.02-影像查询(影像数据清单)")
    @PostMapping(value = "/image/by/ids")
    public Response<ImageQueryResult> query(@RequestBody ImageQueryDataIdFilterDTO filterDTO){
        // Only the id list and thumbnail size are taken from the DTO. No classify rewriting is
        // done on this path.
        return Response.ok(imageQueryService.queryByDataIds(filterDTO.getDataIdArray(),filterDTO.getThumbSize()));
    }

    @ApiOperation("01.03-数据名称文件查询影像")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "imageType", value = "影像类型，11-原始影像，21-成果影像", required = true, paramType = "query"),
            @ApiImplicitParam(name = "file",value = "数据名称文件(.xls,.xlsx,.txt)",required = true,dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", example = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", example = "10"),
            @ApiImplicitParam(name = "thumbSize", value = "缩略图尺寸(64/128/256)", example = "64")
    })
    @UploadFileCheck(supportedSuffixes = {".xls",".xlsx",".txt"})
    @PostMapping(value = "/image/by/name")
    public Response<ImageQueryResult> queryByName(
            @RequestParam Integer imageType,
            @RequestPart MultipartFile file,
            @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
            @RequestParam(required = false, defaultValue = "10") Integer rows,
            @RequestParam(required = false, defaultValue = "64") Integer thumbSize) {
        // Omitted paging parameters fall back to their defaults, pageIndex 0, rows 10 and
        // thumbSize 64. A request with just imageType and a file therefore asks for the first ten
        // matches with 64-size thumbnails.
        return Response.ok(imageQueryService.queryByName(imageType,file,pageIndex,rows,thumbSize));
    }

    @ApiOperation("01.04-数据名称文件查询影像(全部范围的dataId)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "imageType", value = "影像类型，11-原始影像，21-成果影像", required = true, paramType = "query"),
            @ApiImplicitParam(name = "file",value = "数据名称文件(.xls,.xlsx,.txt)",required = true,dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".xls",".xlsx",".txt"})
    @PostMapping(value = "/image/range/by/name")
    public Response<ImageRangeDTO> queryDataIdsByName(
            @RequestParam Integer imageType,
            @RequestPart MultipartFile file) {
        // Unlike queryByName, there are no paging or thumbnail parameters here. The service is
        // given only the image type and the uploaded file.
        return Response.ok(imageQueryService.queryDataIdsByName(imageType,file));
    }

    @ApiOperation("02-获取影像缩略图")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataIdArray", value = "dataId数组", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256)", paramType = "query"),
    })
    @GetMapping(value = "/image/thumb")
    public Response<List<ThumbDTO>> queryThumb(@RequestParam List<String> dataIdArray, @RequestParam Integer size){
        // Spring binds dataIdArray from repeated query parameters or a comma-separated value. Both
        // parameters are required, so a request missing either is rejected before the service is
        // called.
        return Response.ok(imageQueryService.queryThumb(dataIdArray,size));
    }

    @ApiOperation("03-查询影像详情(指定缩略图尺寸的属性表)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetId", value = "数据集标识", paramType = "query"),
            @ApiImplicitParam(name = "dataId", value = "dataId", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256)", paramType = "query"),
    })
    @GetMapping(value = "/image/detail")
    public Response<DataQueryResult> imageDetail(@RequestParam String datasetId,@RequestParam String dataId,@RequestParam Integer size){
        // All three parameters are required by default, and a missing one fails binding. size is
        // passed through unchecked against the documented 64/128/256 values.
        return Response.ok(imageQueryService.imageDetail(datasetId,dataId,size));
    }

    @ApiOperation(value = "04-覆盖分析")
    @PostMapping(value = "/image/coverage/analyse")
    public Response<CoverageAnalyseResultDTO> coverageAnalyse(@RequestBody ImageQueryFilterDTO filterDTO){
        //处理分类编码，数据库存在_
        if (filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0) {
            // The same "/" to "_" rewrite is applied here so coverage analysis matches classify
            // codes exactly as the query endpoints do.
            for (int i = 0; i < filterDTO.getClassifyArray().size(); i++) {
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        return Response.ok(imageQueryService.coverageAnalyse(filterDTO));
    }

    @ApiOperation(value = "04.01-覆盖分析(dataId数组)")
    @PostMapping(value = "/image/coverage/analyse/by/ids")
    public Response<CoverageAnalyseResultDTO> coverageAnalyseByDataIds(@RequestBody CoverageAnalyseFilterDTO filterDTO){
        // This DTO is forwarded untouched. Any classify codes it may hold are not rewritten.
        return Response.ok(imageQueryService.coverageAnalyseByDataIds(filterDTO));
    }

    @ApiOperation(value = "05-导出覆盖范围", notes = "导出未覆盖范围时intersectionBoundary为空")
    @PostMapping(value = "/image/coverage/analyse/export")
    public void exportCoverageRange(@RequestBody CoverageAnalyseResultDTO resultDTO){
        // The handler returns void. Whatever the client receives in the body comes from the
        // service call, not from a Response wrapper.
        imageQueryService.exportCoverageRange(resultDTO);
    }

    @ApiOperation(value = "06-导出许可")
    @PostMapping(value = "/image/export/permit")
    public Response<String> exportImagePermit(@RequestBody ImageExportFilterDTO filterDTO){
        // The returned String is wrapped in Response like the other results. exportImage below
        // accepts a String permit as its only input.
        return Response.ok(imageQueryService.exportImagePermit(filterDTO));
    }

    @ApiOperation(value = "06.01-导出")
    @GetMapping(value = "/image/export")
    public void exportImage(@RequestParam String permit){
        // The permit arrives as a required query parameter on a GET. As in exportCoverageRange,
        // nothing is returned through Spring, so the body depends on the service.
        imageQueryService.exportImageByPermit(permit);
    }

}
