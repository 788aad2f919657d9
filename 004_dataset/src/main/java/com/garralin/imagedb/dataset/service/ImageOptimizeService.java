/*
 * Picks images automatically for a filter and returns each chosen dataId with its WKT extent.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.optimize.ImageOptimizeFilterDTO;
import com.garralin.imagedb.dataset.dto.query.DataIdRangeDTO;

import java.util.List;

/**
 * 影像自动优选服务
 */
public interface ImageOptimizeService {

    List<DataIdRangeDTO> imageOptimize(ImageOptimizeFilterDTO filterDTO);
}
