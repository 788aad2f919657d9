package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;

/**
 * Stand-in for the platform's system parameters.
 */
public interface SysParamsService {

    /**
     * The group with its parameters in order; null when the group is unknown.
     */
    SysParamGroupDTO getGroupDetail(String groupCode);
}
