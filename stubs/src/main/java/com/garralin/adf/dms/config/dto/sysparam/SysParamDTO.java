package com.garralin.adf.dms.config.dto.sysparam;

import lombok.Data;

/**
 * Stand-in for the platform's system parameter: one named value of a parameter group.
 */
@Data
public class SysParamDTO {
    private String code;
    private String name;
    private String value;
}
