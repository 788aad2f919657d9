package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.common.dto.FieldDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's field of a datum dataset (physicalName: the column in the table).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DatumFieldDTO extends FieldDTO {
    private String physicalName;
    private Boolean identify;
    private Boolean datumName;
    private Boolean display;
    private Boolean canQuery;
    private Integer order;
}
