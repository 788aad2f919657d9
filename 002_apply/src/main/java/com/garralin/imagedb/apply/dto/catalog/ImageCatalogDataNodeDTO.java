/*
 * Describes one node of an image catalog tree for the API, pairing its id and name with two render
 * indexes.
 */
package com.garralin.imagedb.apply.dto.catalog;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageCatalogDataNodeDTO {
    @ApiModelProperty("目录节点唯一标识")
    private String nodeId;

    @ApiModelProperty("节点名称")
    private String nodeName;

    /**
     * The outline index and the content index below are separate objects, so either may be set
     * without the other.
     */
    @ApiModelProperty("节点的轮廓渲染索引")
    private DatasetRenderDTO rangeRender;

    @ApiModelProperty("节点的渲染索引")
    private DatasetRenderDTO render;
}
