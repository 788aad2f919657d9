package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's datum dataset: a registered dataset over a geo dataset.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DatumDatasetDTO extends DatasetDTO {
    private String geoDatasetId;
    private Integer datumType;
    private List<DatumFieldDTO> fields;
    private DataSourceDTO dataSource;
}
