/*
 * Exposes the image-search HTTP API under /browse/query and hands every request to one of four
 * injected services, wrapping the result in Response.ok whenever the method returns a value.
 * Natural-language text is first segmented into a QueryWordsFilter, which then feeds the
 * word-based queries or is converted into an ImageQueryFilterDTO for the filter search. Searches
 * come in pairs: a paged query and a range query for all matching dataIds, while the by-ids
 * endpoints take explicit dataId lists instead of a filter. Exports and sample downloads take two
 * calls, first obtaining a permit string and then passing it to a GET endpoint.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.imagedb.api.action.check.UploadFileCheck;
import com.garralin.imagedb.dataset.dto.hanlp.QueryWordsFilter;
import com.garralin.imagedb.dataset.dto.optimize.ImageOptimizeFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.DataIdRangeDTO;
import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageExportFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryDataIdFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;
import com.garralin.imagedb.dataset.dto.query.ImageSampleQueryFilterDTO;
import com.garralin.imagedb.dataset.service.ImageCoverageAnalyseService;
import com.garralin.imagedb.dataset.service.ImageOptimizeService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.service.ImageSampleQueryService;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no state beyond the injected services, so each endpoint can be called on its own; the only
 * request rewriting done here is the classify-array normalization in four of the filter endpoints.
 */
@RestController
@RequestMapping("/browse/query")
@Api(tags = "03.01-影像查询")
public class ImageQueryController {
    /**
     * Backs segmentation, image search, thumbnails, details and the image export-permit flow.
     */
    @Resource
    private ImageQueryService imageQueryService;
    /**
     * Used only by the /sample endpoints, which skip the classify rewriting.
     */
    @Resource
    private ImageSampleQueryService imageSampleQueryService;
    /**
     * Handles both coverage analysis and the export of its results.
     */
    @Resource
    private ImageCoverageAnalyseService imageCoverageAnalyseService;
    /**
     * Used only by the auto-optimize endpoint.
     */
    @Resource
    private ImageOptimizeService imageOptimizeService;

    @ApiOperation(value = "00.01-自然语言解析影像查询条件")
    @PostMapping("/segment")
    public Response<QueryWordsFilter> segment(@RequestParam String text) {
        return Response.ok(imageQueryService.segment(text));
    }

    @ApiOperation(value = "00.02-自然语言解析影像查询")
    @PostMapping("/segment/query")
    public Response<ImageQueryResult> segmentQuery(@RequestBody QueryWordsFilter wordsFilter) {
        return Response.ok(imageQueryService.queryByWordsFilter(wordsFilter));
    }

    @ApiOperation(value = "00.03-自然语言解析专题产品查询")
    @PostMapping("/segment/query/thematic")
    public Response<DataQueryResult> queryThematic(@RequestBody QueryWordsFilter wordsFilter) {
        return Response.ok(imageQueryService.queryThematicByWordsFilter(wordsFilter));
    }

    @ApiOperation(value = "00.04-转换分词查询条件为影像查询")
    @PostMapping("/segment/convert/query")
    public Response<ImageQueryFilterDTO> convertWordsFilter(@RequestBody QueryWordsFilter wordsFilter) {
        return Response.ok(imageQueryService.convertWordsFilter(wordsFilter));
    }

    @ApiOperation(value = "01-影像查询(分页查询)")
    @PostMapping("/image")
    public Response<ImageQueryResult> query(@RequestBody ImageQueryFilterDTO filterDTO) {
        // Rewrites each classify entry in place, replacing every slash with an underscore before
        // the service sees it; for example "a/b/c" becomes "a_b_c". A null or empty array is left
        // as is. The same block is repeated in the range, optimize and coverage endpoints, so a
        // change here must be made in all four to keep their classify values consistent.
        if(filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0){
            for(int i=0;i<filterDTO.getClassifyArray().size();i++){
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        // The modified filter object itself is passed on, so the service receives the underscored
        // classify values.
        return Response.ok(imageQueryService.queryByGeometry(filterDTO));
    }

    @ApiOperation(value = "01.01-影像查询(全部范围的dataId)")
    @PostMapping("/image/range")
    public Response<ImageRangeDTO> queryDataIds(@RequestBody ImageQueryFilterDTO filterDTO) {
        // Normalized exactly as in the paged query so both endpoints receive the same classify
        // values for the same filter.
        if(filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0){
            for(int i=0;i<filterDTO.getClassifyArray().size();i++){
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        // Returns the whole matching range rather than one page.
        return Response.ok(imageQueryService.queryDataIds(filterDTO));
    }

    @ApiOperation(value = "01.02-影像查询(影像数据清单)")
    @PostMapping("/image/by/ids")
    public Response<ImageQueryResult> query(@RequestBody ImageQueryDataIdFilterDTO filterDTO) {
        return Response.ok(imageQueryService.queryByDataIds(filterDTO.getDataIdArray(), filterDTO.getThumbSize()));
    }

    @ApiOperation(value = "01.03-数据名称文件查询影像")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "imageType", value = "影像类型，11-原始影像，21-成果影像", required = true, paramType = "query"),
            @ApiImplicitParam(name = "oderFieldId", value = "排序字段 卫星-1 传感器-2 影像采集时间/时相-3 云量-4 数据大小-5 分辨率-6 数据名称-7", required = true, paramType = "query"),
            @ApiImplicitParam(name = "sortType", value = "排序方式(0-升序 ASC ，1-降序 DESC)", required = true, paramType = "query"),
            @ApiImplicitParam(name = "file", value = "数据名称文件(.xls,.xlsx,.txt)", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", example = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", example = "10"),
            @ApiImplicitParam(name = "thumbSize", value = "缩略图尺寸(64/128/256)", example = "64")
    })
    @UploadFileCheck(supportedSuffixes = {".xls", ".xlsx", ".txt"})
    @PostMapping("/image/by/name")
    public Response<ImageQueryResult> queryByName(@RequestParam Integer imageType,
                                                  @RequestParam(required = false, defaultValue = "3") Integer oderFieldId,
                                                  @RequestParam(required = false, defaultValue = "1") Integer sortType,
                                                  @RequestPart MultipartFile file,
                                                  @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                  @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                  @RequestParam(required = false, defaultValue = "64") Integer thumbSize) {
        // Defaults when parameters are omitted: oderFieldId 3 and sortType 1, which the documented
        // codes describe as acquisition time in descending order, page index 0 with 10 rows and
        // thumbnail size 64. The uploaded file is passed through unread here; the upload check
        // declares only the .xls, .xlsx and .txt suffixes.
        return Response.ok(imageQueryService.queryByName(imageType, oderFieldId, sortType, file, pageIndex, rows, thumbSize));
    }

    @ApiOperation(value = "01.04-数据名称文件查询影像(全部范围的dataId)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "imageType", value = "影像类型，11-原始影像，21-成果影像", required = true, paramType = "query"),
            @ApiImplicitParam(name = "file", value = "数据名称文件(.xls,.xlsx,.txt)", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".xls", ".xlsx", ".txt"})
    @PostMapping("/image/range/by/name")
    public Response<ImageRangeDTO> queryDataIdsByName(@RequestParam Integer imageType,
                                                      @RequestPart MultipartFile file) {
        // Takes the same image type and name file as the paged name search but has no sort or
        // paging parameters, returning the full dataId range.
        return Response.ok(imageQueryService.queryDataIdsByName(imageType, file));
    }

    @ApiOperation(value = "01.05-自动优选")
    @PostMapping("/image/optimize")
    public Response<List<DataIdRangeDTO>> imageOptimize(@RequestBody ImageOptimizeFilterDTO filterDTO) {
        // Classify entries are normalized as in the search endpoints before optimization; the
        // answer is a list of dataId ranges.
        if(filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0){
            for(int i=0;i<filterDTO.getClassifyArray().size();i++){
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        return Response.ok(imageOptimizeService.imageOptimize(filterDTO));
    }

    @ApiOperation(value = "02-获取影像缩略图")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataIdArray", value = "dataId数组", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256)", paramType = "query")
    })
    @GetMapping("/image/thumb")
    public Response<List<ThumbDTO>> queryThumb(@RequestParam List<String> dataIdArray,
                                               @RequestParam Integer size) {
        // Spring binds dataIdArray from repeated or comma-separated query values; size is passed
        // through as given, with 64, 128 or 256 as the documented options.
        return Response.ok(imageQueryService.queryThumb(dataIdArray, size));
    }

    @ApiOperation(value = "03-查询影像详情(指定缩略图尺寸的属性表)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetId", value = "数据集标识", paramType = "query"),
            @ApiImplicitParam(name = "dataId", value = "dataId", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "尺寸(64/128/256)", paramType = "query")
    })
    @GetMapping("/image/detail")
    public Response<DataQueryResult> imageDetail(@RequestParam String datasetId,
                                       @RequestParam String dataId,
                                       @RequestParam Integer size) {
        // Looks up one item of the given dataset and returns its attribute table for the requested
        // thumbnail size.
        return Response.ok(imageQueryService.imageDetail(datasetId, dataId, size));
    }

    @ApiOperation(value = "04-覆盖分析")
    @PostMapping("/image/coverage/analyse")
    public Response<CoverageAnalyseResultDTO> coverageAnalyse(@RequestBody ImageQueryFilterDTO filterDTO) {
        // Same slash-to-underscore rewrite as the search endpoints, so a filter reused here
        // carries the same classify values.
        if(filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0){
            for(int i=0;i<filterDTO.getClassifyArray().size();i++){
                filterDTO.getClassifyArray().set(i, filterDTO.getClassifyArray().get(i).replace("/", "_"));
            }
        }
        return Response.ok(imageCoverageAnalyseService.coverageAnalyse(filterDTO));
    }

    @ApiOperation(value = "04.01-覆盖分析(dataId数组)")
    @PostMapping("/image/coverage/analyse/by/ids")
    public Response<CoverageAnalyseResultDTO> coverageAnalyseByDataIds(@RequestBody CoverageAnalyseFilterDTO filterDTO) {
        // Analyses coverage for an explicit set of items instead of a filter; no classify
        // rewriting happens on this path.
        return Response.ok(imageCoverageAnalyseService.coverageAnalyseByDataIds(filterDTO));
    }

    @ApiOperation(value = "05-导出覆盖范围", notes = "导出未覆盖范围时intersectionBoundary为空")
    @PostMapping("/image/coverage/analyse/export")
    public void exportCoverageRange(@RequestBody CoverageAnalyseResultDTO resultDTO) {
        // Takes a result from the analyse endpoints back as its body and returns void, so any
        // output is left to the service. Per the operation notes, intersectionBoundary is empty
        // when exporting the uncovered area.
        imageCoverageAnalyseService.exportCoverageRange(resultDTO);
    }

    @ApiOperation(value = "05-导出覆盖分析Excel", notes = "导出覆盖分析Excel")
    @PostMapping("/image/coverage/analyse/export/excel")
    public void exportCoverageExcel(@RequestBody CoverageAnalyseResultDTO resultDTO, HttpServletRequest request, HttpServletResponse response) {
        // Unlike the range export, the servlet request and response are handed to the service so
        // it can write the Excel reply itself.
        imageCoverageAnalyseService.exportCoverageExcel(resultDTO, request, response);
    }

    @ApiOperation(value = "06-导出许可")
    @PostMapping("/image/export/permit")
    public Response<String> exportImagePermit(@RequestBody ImageExportFilterDTO filterDTO) {
        // First of two steps: returns a permit string that the client then passes to GET
        // /image/export.
        return Response.ok(imageQueryService.exportImagePermit(filterDTO));
    }

    @ApiOperation(value = "06.01-导出")
    @GetMapping("/image/export")
    public void exportImage(@RequestParam String permit) {
        // Second step: exports by permit only and returns void, leaving the reply to the service.
        imageQueryService.exportImageByPermit(permit);
    }

    @ApiOperation(value = "07.01-样本查询(分页查询)")
    @PostMapping("/sample")
    public Response<ImageQueryResult> querySample(@RequestBody ImageSampleQueryFilterDTO filterDTO) {
        // Sample searches use their own filter type and service and do not rewrite classify
        // entries.
        return Response.ok(imageSampleQueryService.queryByGeometry(filterDTO));
    }

    @ApiOperation(value = "07.02-样本查询(全部范围的dataId)")
    @PostMapping("/sample/range")
    public Response<ImageRangeDTO> querySampleDataIds(@RequestBody ImageSampleQueryFilterDTO filterDTO) {
        // Full dataId range for a sample filter, mirroring /image/range.
        return Response.ok(imageSampleQueryService.queryDataIds(filterDTO));
    }

    @ApiOperation(value = "07.03-检查样本数据是否可以下载、获取下载许可")
    @ApiImplicitParam(name = "dataIdArray", value = "数据ID数组", required = true)
    @PostMapping("/sample/download/check")
    public Response<List<FileDataDownloadCheckResultDTO>> createDownloadPermit(@RequestParam List<String> dataIdArray) {
        // Checks whether the listed samples can be downloaded; per the operation name, the results
        // also supply the permit used by /sample/download.
        return Response.ok(imageSampleQueryService.checkSampleDataCanDownload(dataIdArray));
    }

    @ApiOperation(value = "07.04-样本下载")
    @GetMapping("/sample/download")
    public void downloadSample(@RequestParam String permit) {
        // Final step of the sample download, driven only by the permit string.
        imageSampleQueryService.downloadImageDataByPermit(permit);
    }
}
