/*
 * Exposes image-statistics operations as HTTP endpoints under /statistic, each of which binds its
 * request body or query parameters and hands them straight to the injected ImageStatisticService.
 * No handler validates or transforms input. Numeric codes such as statType, imageType and timeType
 * are passed through unchanged, so the meanings listed in the Swagger annotations are enforced, if
 * at all, by the service. Every handler except the export one wraps the service result in
 * Response.ok, so callers receive the common response envelope. The handlers share no state beyond
 * the single service reference, and they can be called in any order.
 */
package com.garralin.imagedb.api.action.apply;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.statistic.DistributeStatisticFilterDTO;
import com.garralin.imagedb.apply.dto.statistic.ImageStatisticResultDTO;
import com.garralin.imagedb.apply.dto.statistic.RepertoryStatisticFilterDTO;
import com.garralin.imagedb.apply.service.ImageStatisticService;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;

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

@RestController
@RequestMapping("/statistic")
@Api(tags = "05.04-统计")
public class ImageStatisticController {
    @Resource
    private ImageStatisticService imageStatisticService;

    /**
     * Takes the inventory filter as a JSON body and returns the service's aggregated statistics.
     * The distribution endpoint returns the same ImageStatisticResultDTO type and the export
     * endpoint accepts it, so a result from either endpoint can be posted back for export
     * unchanged.
     */
    @ApiOperation("01-库存统计")
    @PostMapping("/repertory")
    public Response<ImageStatisticResultDTO> repertoryStatistic(@RequestBody RepertoryStatisticFilterDTO filterDTO) {
        return Response.ok(imageStatisticService.repertoryStatistic(filterDTO));
    }

    /**
     * Uses its own filter type, DistributeStatisticFilterDTO, but yields the same result type as
     * the inventory endpoint, so clients can render both with one model.
     */
    @ApiOperation("02-分布统计")
    @PostMapping("/distribute")
    public Response<ImageStatisticResultDTO> distributeStatistic(@RequestBody DistributeStatisticFilterDTO filterDTO) {
        return Response.ok(imageStatisticService.distributeStatistic(filterDTO));
    }

    /**
     * Both codes are required query parameters, so a request missing either one is rejected during
     * binding before the service is reached. Per the annotation, statType 1 selects inventory and
     * 2 distribution, and imageType 11 selects original imagery and 21 product imagery.
     */
    @ApiOperation("03-获取卫星名称列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "statType", required = true, value = "统计类型 1-库存统计， 2-分发统计", paramType = "query"),
            @ApiImplicitParam(name = "imageType", required = true, value = "影像类型 11-原始影像 21-成果影像", paramType = "query")
    })
    @GetMapping("/satellite/names")
    public Response<List<String>> getSatelliteNameList(@RequestParam Integer statType, @RequestParam Integer imageType) {
        return Response.ok(imageStatisticService.getSatelliteNameList(statType, imageType));
    }

    /**
     * Returns void, so this handler writes no Response envelope. Whatever the client receives
     * beyond an empty success depends on the service.
     */
    @ApiOperation("04-导出统计结果")
    @PostMapping("/export")
    public void exportStatisticResult(@RequestBody ImageStatisticResultDTO resultDTO) {
        imageStatisticService.exportStatisticResult(resultDTO);
    }

    /**
     * Supplies the years a client can offer as the year parameter of the coverage-result endpoint
     * below, filtered by the same imageType codes.
     */
    @ApiOperation("05-获取覆盖分析年份")
    @ApiImplicitParam(name = "imageType", required = true, value = "影像类型 11-原始影像 21-成果影像", paramType = "query")
    @GetMapping("/coverage/years")
    public Response<List<Integer>> getCoverageAnalyseYears(@RequestParam Integer imageType) {
        return Response.ok(imageStatisticService.getCoverageAnalyseYears(imageType));
    }

    /**
     * timeType picks the period within year: 1 to 4 are the quarters, 5 and 6 the half-years, and
     * 7 the whole year. All three parameters are required but are forwarded without range checks,
     * so a value such as 8 reaches the service as is.
     */
    @ApiOperation("06-获取覆盖分析结果")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "year", required = true, value = "年份", paramType = "query"),
            @ApiImplicitParam(name = "timeType", required = true, value = "时间类型 1-一季度 2-二季度 3-三季度 4-四季度 5-上半年 6-下半年 7-全年", paramType = "query"),
            @ApiImplicitParam(name = "imageType", required = true, value = "影像类型 11-原始影像 21-成果影像", paramType = "query")
    })
    @GetMapping("/coverage")
    public Response<CoverageAnalyseResultDTO> getCoverageAnalyseResult(@RequestParam Integer year,
                                                                       @RequestParam Integer timeType,
                                                                       @RequestParam Integer imageType) {
        return Response.ok(imageStatisticService.getCoverageAnalyseResult(year, timeType, imageType));
    }

    @ApiOperation("07-统计当日入库的原始影像数据（供abf使用）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "time", required = true, value = "时间(yyyy/MM/dd)", paramType = "query"),
            @ApiImplicitParam(name = "name", required = true, value = "名称", paramType = "query"),
            @ApiImplicitParam(name = "statType", required = true, value = "统计类型1-数量，2-数据大小", paramType = "query")
    })
    @GetMapping("/original/stat/by/import/day")
    public Response<String> statOriginalImageDataByImportTime(@RequestParam @DateTimeFormat(pattern = "yyyy/MM/dd") Date time,
                                                              @RequestParam String name,
                                                              @RequestParam Integer statType) {
        return Response.ok(imageStatisticService.statOriginalImageDataByImportTime(time, name, statType));
    }

    /**
     * Returns a list of strings for the given month. Here timeType 0 means receive (import) time
     * and 1 means acquisition (production) time, which is a different coding from the coverage
     * endpoint's timeType.
     */
    @ApiOperation("08-统计某月的影像数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "year", required = true, value = "年", paramType = "query"),
            @ApiImplicitParam(name = "month", required = true, value = "月", paramType = "query"),
            @ApiImplicitParam(name = "imageType", required = true, value = "影像类型 11-原始影像 21-成果影像", paramType = "query"),
            @ApiImplicitParam(name = "timeType", required = true, value = "时间类型 0-接收时间（入库时间） 1-采集时间（生产时间）", paramType = "query")
    })
    @GetMapping("/stat/by/import/month")
    public Response<List<String>> statImageDayInMonth(@RequestParam Integer year,
                                                      @RequestParam Integer month,
                                                      @RequestParam Integer imageType,
                                                      @RequestParam Integer timeType) {
        return Response.ok(imageStatisticService.statImageDayInMonth(year, month, imageType, timeType));
    }

    /**
     * imageType is a parameter even though the path says original, so product imagery (21) can be
     * queried here too. pageIndex and rows are forwarded for the service to page the result, with
     * no check here that either is positive.
     */
    @ApiOperation("09-查询某日的影像数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "time", required = true, value = "时间(yyyy/MM/dd)", paramType = "query"),
            @ApiImplicitParam(name = "timeType", required = true, value = "时间类型 0-接收时间（入库时间） 1-采集时间（生产时间）", paramType = "query"),
            @ApiImplicitParam(name = "imageType", required = true, value = "影像类型 11-原始影像 21-成果影像", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", required = true, value = "页码", paramType = "query"),
            @ApiImplicitParam(name = "rows", required = true, value = "每页行数", paramType = "query")
    })
    @GetMapping("/original/query/by/import/day")
    public Response<ImageQueryResult> queryOriginalImageByImportTime(@RequestParam @DateTimeFormat(pattern = "yyyy/MM/dd") Date time,
                                                                     @RequestParam Integer timeType,
                                                                     @RequestParam Integer imageType,
                                                                     @RequestParam Integer pageIndex,
                                                                     @RequestParam Integer rows) {
        return Response.ok(imageStatisticService.queryOriginalImageByImportTime(time, timeType, imageType, pageIndex, rows));
    }
}
