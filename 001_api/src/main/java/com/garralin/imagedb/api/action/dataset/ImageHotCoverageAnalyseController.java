/*
 * Exposes hot-district coverage analysis under /browse/hot/coverage and hands each request to the
 * injected ImageCoverageAnalyseService. The analyse endpoint returns a CoverageAnalyseResultDTO.
 * Both export endpoints take such a result back as their request body, so a client runs the
 * analysis first and then posts that result for the Excel or /export/shp export.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.dataset.dto.coverage.ImageCoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.service.ImageCoverageAnalyseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 热点区域覆盖分析相关接口
 */
@RestController
@RequestMapping("/browse/hot/coverage")
@Api(tags = "03.03-热点区域覆盖分析")
public class ImageHotCoverageAnalyseController {

    @Resource
    private ImageCoverageAnalyseService imageCoverageAnalyseService;

    @ApiOperation("01-热点区域覆盖分析")
    @PostMapping("/analyse")
    public Response<CoverageAnalyseResultDTO> coverageAnalyse(@RequestBody ImageCoverageAnalyseFilterDTO filterDTO) {
        return Response.ok(imageCoverageAnalyseService.coverageAnalyseByHotDistrict(filterDTO));
    }

    @ApiOperation("02-覆盖分析导出Excel")
    @PostMapping("/analyse/export/excel")
    public void exportCoverageExcel(@RequestBody CoverageAnalyseResultDTO resultDTO,
                                    HttpServletRequest request, HttpServletResponse response) {
        // The handler returns nothing itself; any file content has to be written by the service,
        // which alone receives the servlet request and response.
        imageCoverageAnalyseService.exportCoverageExcel(resultDTO, request, response);
    }

    @ApiOperation(value = "03-导出去重数据范围", notes = "导出未覆盖范围时intersectionBoundary为空")
    @PostMapping("/analyse/export/shp")
    public void exportCoverageRange(@RequestBody CoverageAnalyseResultDTO resultDTO) {
        // Unlike the Excel export, this handler gets no servlet objects and returns void, so this
        // method sends no file body to the client.
        imageCoverageAnalyseService.exportCoverageRange(resultDTO);
    }

}
