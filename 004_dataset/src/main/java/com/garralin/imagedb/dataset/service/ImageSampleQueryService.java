/*
 * Declares image sample search: by geometry filter or by dataIds with image type and scene type,
 * returning matching ids with ranges, checking which sample data can be downloaded, and
 * downloading by a permit string.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;
import com.garralin.imagedb.dataset.dto.query.ImageSampleQueryFilterDTO;

import java.util.List;

/**
 * 影像样本查询服务
 */
public interface ImageSampleQueryService {

    ImageQueryResult queryByGeometry(ImageSampleQueryFilterDTO filterDTO);

    ImageRangeDTO queryDataIds(ImageSampleQueryFilterDTO filterDTO);

    ImageQueryResult queryByDataIds(Integer imageType,String sceneType, List<String> dataIdArray);

    List<FileDataDownloadCheckResultDTO> checkSampleDataCanDownload(List<String> dataIdArray);

    void downloadImageDataByPermit(String permit);
}
