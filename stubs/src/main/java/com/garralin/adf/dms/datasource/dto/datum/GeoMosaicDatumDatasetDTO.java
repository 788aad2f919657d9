package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's datum dataset over a mosaic dataset (rangeRender: the render of
 * its catalogue footprints).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GeoMosaicDatumDatasetDTO extends DatumDatasetDTO {
    private DatasetRenderDTO rangeRender;
}
