/*
 * Adds a String-keyed map of render indexes to the shared data query result.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

/**
 * callSuper = false means equality and hashing compare only the render map, not the inherited
 * result fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ImageSampleDetailQueryResult extends DataQueryResult {
    @ApiModelProperty("子数据集渲染索引")
    private Map<String, DatasetRenderDTO> subDatasetRenderMap;
}
