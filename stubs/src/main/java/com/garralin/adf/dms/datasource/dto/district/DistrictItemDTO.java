package com.garralin.adf.dms.datasource.dto.district;

import lombok.Data;

/**
 * Stand-in for the platform's district item, a named region of a scheme (table
 * tbdm_district_item).
 */
@Data
public class DistrictItemDTO {
    private Long id;
    private Long districtId;
    private Long parentId;
    private String code;
    private String name;
    private Integer level;
}
