package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's datum database: a catalogue of datum datasets kept in a geodatabase.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DatumDatabaseDTO extends DataSourceDTO {
    private DataSourceDTO geoDatabase;
}
