/*
 * Exposes one GET endpoint that returns a timeline of daily imagery for a single map point. Spring
 * binds the coordinates and the optional time and resolution bounds from the query string, the
 * controller passes them unchanged to DailyImageQueryService, and it wraps the returned list with
 * Response.ok.
 */
package com.garralin.imagedb.api.action.query;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.daily.DailyImageResult;
import com.garralin.imagedb.apply.service.DailyImageQueryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日新图查询表现层类
 */
@RestController
@RequestMapping({"/browse/query/daily"})
@Api(tags = "03.02-日新图查询")
public class DailyImageQueryController {

    // This is the only collaborator, and the controller keeps no state of its own, so every
    // request goes straight to this service.
    @Resource
    private DailyImageQueryService dailyImageQueryService;

    @ApiOperation(value = "01-日新图时间轴查询")
    @ApiImplicitParams({
            // These Swagger entries only document the parameters. The @RequestParam settings on
            // the method decide what is actually required, and the two agree here.
            @ApiImplicitParam(name = "x", required = true,
                    value = "经度", paramType = "query"),
            @ApiImplicitParam(name = "y", required = true,
                    value = "纬度", paramType = "query"),
            @ApiImplicitParam(name = "startTime", required = false,
                    value = "开始时间", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false,
                    value = "结束时间", paramType = "query"),
            @ApiImplicitParam(name = "minResolution", required = false,
                    value = "最小分辨率", paramType = "query"),
            @ApiImplicitParam(name = "maxResolution", required = false,
                    value = "最大分辨率", paramType = "query")
    })
    @GetMapping("/point")
    public Response<List<DailyImageResult>> queryPoint(@RequestParam Double x,
                                                       @RequestParam Double y,
                                                       @RequestParam(required = false) String startTime,
                                                       @RequestParam(required = false) String endTime,
                                                       @RequestParam(required = false) Double minResolution,
                                                       @RequestParam(required = false) Double maxResolution) {
        // Absent optional values arrive as null and are forwarded as null. startTime and endTime
        // stay raw strings, so any check of their format happens in the service. A request missing
        // x or y, or with a non-numeric value, is rejected by Spring before this line runs.
        return Response.ok(dailyImageQueryService.queryPoint(x, y,
                startTime, endTime,
                minResolution, maxResolution));
    }
}
