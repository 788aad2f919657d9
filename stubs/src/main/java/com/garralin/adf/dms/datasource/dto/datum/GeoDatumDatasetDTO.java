package com.garralin.adf.dms.datasource.dto.datum;

/**
 * Stand-in for the platform's datum dataset over a feature class.
 */
public class GeoDatumDatasetDTO extends DatumDatasetDTO {
}
