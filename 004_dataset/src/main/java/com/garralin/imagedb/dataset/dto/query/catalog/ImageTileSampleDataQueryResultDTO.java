/*
 * Adds a list of tile samples to the shared query result.
 */
package com.garralin.imagedb.dataset.dto.query.catalog;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * With callSuper false, equals and hashCode compare only the tile list, not the inherited fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ImageTileSampleDataQueryResultDTO extends DataQueryResult {
    @ApiModelProperty(value = "小片列表")
    List<TileSampleDTO> tileSamples;
}
