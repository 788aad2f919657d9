package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.service.DatasetInputExportService;

import org.springframework.stereotype.Service;

/**
 * Stand-in bean for the platform's dataset import/export service (no member is called).
 */
@Service
public class DatasetInputExportServiceImpl implements DatasetInputExportService {
}
