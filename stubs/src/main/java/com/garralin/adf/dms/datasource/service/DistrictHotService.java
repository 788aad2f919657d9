package com.garralin.adf.dms.datasource.service;

/**
 * Stand-in for the platform's hot-district service; the project reads tbdm_districthot itself and
 * calls no member of it.
 */
public interface DistrictHotService {
}
