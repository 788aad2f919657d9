package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;

import java.util.List;

/**
 * Stand-in for the platform's thumbnail store.
 */
public interface ThumbService {

    void insertThumb(ThumbCreateDTO createDTO);

    ThumbDTO queryThumb(String dataId, Integer size);

    /**
     * By key "dataId-size"; null when missing.
     */
    ThumbDTO queryThumb(String key);

    List<ThumbDTO> queryThumbs(List<String> dataIds, Integer size);

    void deleteThumbByDataIds(List<String> dataIds);
}
