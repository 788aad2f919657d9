package com.garralin.adf.dms.datasource.dto.district;

import lombok.Data;

/**
 * Stand-in for the platform's district scheme (table tbdm_district).
 */
@Data
public class DmDistrictDTO {
    private Long id;
    private String name;
    private Boolean isDefault;
    /** the item a search without a place falls back to */
    private Long defaultItemId;
}
