/*
 * Adds a render index to the shared query result; equals and hashCode ignore the inherited fields
 * because callSuper is false.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class ThematicQueryResult extends DataQueryResult {
    @ApiModelProperty(value = "渲染索引")
    private DatasetRenderDTO render;
}
