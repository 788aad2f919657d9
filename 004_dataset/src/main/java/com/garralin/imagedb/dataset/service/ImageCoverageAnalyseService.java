/*
 * Declares coverage analysis over image data. Each analyse entry point builds a
 * CoverageAnalyseResultDTO from a different input: a full image query filter; a dictionary tree
 * with an image type, a query filter and a geometry string; a list of dataIds; or hot districts.
 * Two export methods take such a result: one exports the coverage range, and one takes the servlet
 * request and response to write an Excel file.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.coverage.ImageCoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 影像覆盖分析服务
 */
public interface ImageCoverageAnalyseService {

    CoverageAnalyseResultDTO coverageAnalyse(ImageQueryFilterDTO filterDTO);

    CoverageAnalyseResultDTO coverageAnalyseByFilter(DmDictValueDTO dictTree, ImageDatasetTypeEnum imageType, QueryFilterDTO queryFilterDTO, String queryGeometryString);

    CoverageAnalyseResultDTO coverageAnalyseByDataIds(CoverageAnalyseFilterDTO filterDTO);

    void exportCoverageRange(CoverageAnalyseResultDTO resultDTO);

    void exportCoverageExcel(CoverageAnalyseResultDTO resultDTO, HttpServletRequest request, HttpServletResponse response);

    CoverageAnalyseResultDTO coverageAnalyseByHotDistrict(ImageCoverageAnalyseFilterDTO filterDTO);
}
