package com.garralin.adf.dms.datasource.service;

/**
 * Stand-in for the platform's dataset import/export service; the project injects it but calls no
 * member, so it has none.
 */
public interface DatasetInputExportService {
}
