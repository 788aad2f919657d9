package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.entity.DmFileData;

import java.util.List;

/**
 * Stand-in for the platform's file package service.
 */
public interface FileDataService {

    /**
     * Registers a file package; returns its new data id (32 hex characters).
     */
    String addFileData(FileDataCreateDTO createDTO);

    /**
     * The file package with its catalogFiles (and files parsed from them), or null when unknown.
     */
    DmFileData getFileData(String dataId);

    List<DmFileData> getFileDataList(List<String> dataIds);

    void deleteFileData(String dataId);
}
