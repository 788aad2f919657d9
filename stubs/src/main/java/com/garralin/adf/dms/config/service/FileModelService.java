package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.filemodel.DataPackage;

/**
 * Stand-in for the platform's file-structure model service.
 */
public interface FileModelService {

    FileModelDTO getFileModelDetail(Long fileModelId);

    /**
     * A new scan engine for the model's structure (model_json); each call returns a fresh one.
     */
    DataPackage getDataPackage(Long fileModelId);

    /**
     * Publishes FileModelBeforeDeleteEvent first; a listener's exception stops the delete.
     */
    void deleteFileModel(Long fileModelId);
}
