package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.config.entity.DmFileData;

import java.util.List;

/**
 * Stand-in for the platform's file package service.
 */
public interface FileDataService {

    /**
     * The file package with its catalogFiles, or null when unknown.
     */
    DmFileData getFileData(String dataId);

    List<DmFileData> getFileDataList(List<String> dataIds);

    void deleteFileData(String dataId);
}
