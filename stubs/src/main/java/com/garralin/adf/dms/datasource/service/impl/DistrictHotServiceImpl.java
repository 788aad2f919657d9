package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.service.DistrictHotService;

import org.springframework.stereotype.Service;

/**
 * Stand-in bean for the platform's hot-district service (injected, no member called).
 */
@Service
public class DistrictHotServiceImpl implements DistrictHotService {
}
