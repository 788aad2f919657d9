package com.garralin.adf.dms.datasource.dto.create;

import lombok.Data;

/**
 * Stand-in for the platform's change of a mosaic dataset: alias, no-data value and catalogue
 * fields.
 */
@Data
public class MosaicDatasetEditDTO {
    private String id;
    private String aliasName;
    private Double invalidValue;
    private FieldsEditDTO fields;
}
