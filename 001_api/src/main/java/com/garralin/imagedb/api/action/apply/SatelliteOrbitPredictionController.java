/*
 * Serves satellite orbit computation and pass prediction over HTTP under
 * /satellite/orbit/prediction, delegating all orbital work to SatelliteOrbitPredictionService. The
 * two GET endpoints receive times as query strings that Spring binds to Date using the yyyy-MM-dd
 * HH:mm:ss pattern. The POST endpoint instead takes a TleData body whose times are strings
 * converted here with ImageDateUtil.parse. Each result list is wrapped in Response.ok, and the
 * controller keeps no state besides the service reference.
 */
package com.garralin.imagedb.api.action.apply;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.orbit.SatellitePassPrediction;
import com.garralin.imagedb.apply.dto.orbit.SatellitePosition;
import com.garralin.imagedb.apply.dto.orbit.TleData;
import com.garralin.imagedb.apply.service.SatelliteOrbitPredictionService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import io.swagger.annotations.Api;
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

@Api(tags = "03.04-卫星轨道预测")
@RestController
@RequestMapping("/satellite/orbit/prediction")
public class SatelliteOrbitPredictionController {
    @Resource
    private SatelliteOrbitPredictionService satelliteOrbitPredictionService;

    /**
     * Works from raw two-line element text rather than a stored satellite: line1 and line2 are
     * passed unchanged along with the time window, and the service returns the computed positions.
     * A missing parameter, or a time not in yyyy-MM-dd HH:mm:ss form, is rejected during binding.
     */
    @ApiOperation("01-根据TLE数据计算卫星轨道")
    @GetMapping("/calculate/orbit")
    public Response<List<SatellitePosition>> calculateSatelliteOrbit(@RequestParam String line1,
                                                                     @RequestParam String line2,
                                                                     @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTime,
                                                                     @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime
    ) {
        List<SatellitePosition> positions = satelliteOrbitPredictionService.calculateSatelliteOrbit(line1, line2, startTime, endTime);
        return Response.ok(positions);
    }

    /**
     * Identifies the satellite by string id and the administrative region by numeric id, and
     * returns the predicted passes over that region inside the window. Nothing here checks that
     * startTime precedes endTime.
     */
    @ApiOperation("02-预测指定卫星在指定时间段内对指定行政区的过境情况")
    @GetMapping("/predict/passes/efficient")
    public Response<List<SatellitePassPrediction>> predictSatellitePassesEfficient(@RequestParam String satelliteId,
                                                                                   @RequestParam Long regionId,
                                                                                   @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTime,
                                                                                   @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime) {
        List<SatellitePassPrediction> predictions = satelliteOrbitPredictionService.predictSatellitePassesEfficient(satelliteId, regionId, startTime, endTime);
        return Response.ok(predictions);
    }

    /**
     * Batch form of the endpoint above: because it is a POST with a JSON body, the satellite id
     * list, the region and the time window all travel inside TleData.
     */
    @ApiOperation("03-预测多个卫星在指定时间段内对指定行政区的过境情况")
    @PostMapping("/predict/multiple/efficient")
    public Response<List<SatellitePassPrediction>> predictMultipleSatellitePassesEfficient(@RequestBody TleData tleData) {
        List<String> idList = tleData.getSatelliteIds();
        // The body carries the times as strings, so they are converted with the project's date
        // utility before the service call. How a malformed or absent string is handled depends on
        // ImageDateUtil.parse.
        Date start = ImageDateUtil.parse(tleData.getStartTime());
        Date end = ImageDateUtil.parse(tleData.getEndTime());
        List<SatellitePassPrediction> predictions = satelliteOrbitPredictionService.predictMultipleSatellitePassesEfficient(idList, tleData.getRegionId(), start, end);
        return Response.ok(predictions);
    }
}
