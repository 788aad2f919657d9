package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;

/**
 * Stand-in for the platform's file-structure model service.
 */
public interface FileModelService {

    FileModelDTO getFileModelDetail(Long fileModelId);

    /**
     * Publishes FileModelBeforeDeleteEvent first; a listener's exception stops the delete.
     */
    void deleteFileModel(Long fileModelId);
}
