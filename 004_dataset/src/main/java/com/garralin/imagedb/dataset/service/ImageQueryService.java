/*
 * Declares image search. segment turns free text into a QueryWordsFilter. The next three methods
 * query images or thematic data with that filter, or convert it to an ImageQueryFilterDTO. Further
 * methods query by geometry, by dataIds, or by names read from an uploaded file. Others return
 * matching ids with ranges, thumbnails and single-item detail, export images, group satellites
 * under dictionary values, and run a generic query for a given image type.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.hanlp.QueryWordsFilter;
import com.garralin.imagedb.dataset.dto.query.ImageExportFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 影像查询服务
 */
public interface ImageQueryService {

    QueryWordsFilter segment(String text);

    ImageQueryResult queryByWordsFilter(QueryWordsFilter wordsFilter);

    DataQueryResult queryThematicByWordsFilter(QueryWordsFilter wordsFilter);

    ImageQueryFilterDTO convertWordsFilter(QueryWordsFilter wordsFilter);

    ImageQueryResult queryByGeometry(ImageQueryFilterDTO filterDTO);

    ImageQueryResult queryByDataIds(List<String> dataIdArray, Integer size);

    ImageQueryResult queryByName(Integer imageType, Integer oderFieldId, Integer sortType, MultipartFile file, Integer pageIndex, Integer rows, Integer thumbSize);

    ImageRangeDTO queryDataIds(ImageQueryFilterDTO filterDTO);

    ImageRangeDTO queryDataIdsByName(Integer imageType, MultipartFile file);

    List<ThumbDTO> queryThumb(List<String> dataIdArray, Integer size);

    DataQueryResult imageDetail(String datasetId, String dataId, Integer size);

    /**
     * Returns a permit string; exportImageByPermit is the method that later takes such a string.
     */
    String exportImagePermit(ImageExportFilterDTO filterDTO);

    void exportImage(ImageExportFilterDTO filterDTO);

    void exportImageByPermit(String permit);

    Map<String, List<String>> getSatelliteGroup(DmDictValueDTO currentDictValue, DmDictValueDTO parentDictValue, List<String> groupNames);

    /**
     * Generic entry point that runs a prebuilt QueryFilterDTO against the datasets of the given
     * image type.
     */
    ImageQueryResult query(QueryFilterDTO queryFilterDTO, Integer thumbSize, ImageDatasetTypeEnum imageType);
}
