package com.garralin.adf.dms.config.dto.sysparam;

import lombok.Data;

import java.util.List;

/**
 * Stand-in for the platform's system parameter group and its parameters in order.
 */
@Data
public class SysParamGroupDTO {
    private String code;
    private String name;
    private List<SysParamDTO> params;
}
