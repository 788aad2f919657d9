/*
 * Extends the shared data query result with the objectId used to filter a dynamic image service
 * and the render index for the quick-view snapshot.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageDetailQueryResult extends DataQueryResult {

    @ApiModelProperty(value="objectId(用于动态影像服务过滤)")
    private String objectId;

    @ApiModelProperty(value="快视图渲染索引")
    private DatasetRenderDTO snapshotRender;

}
