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

    /**
     * Whether the package (unitLocation null) or one of its files can be downloaded: it is
     * registered and its files lie on its storage node. Throws when it is not registered.
     */
    boolean fileDataUnitDownloadCheck(String dataId, String unitLocation);

    /**
     * Sends the package (unitLocation null: all its files, zipped when more than one) or one of
     * its files to the current response.
     */
    void downloadFileDataUnit(String dataId, String unitLocation);
}
