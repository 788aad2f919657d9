/*
 * Catalog tree node with an identifier, a display name and two render indexes, one for the node's
 * outline and one for its content; Lombok generates the accessors.
 */
package com.garralin.imagedb.dataset.dto.catalog;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageCatalogDataNodeDTO {
    @ApiModelProperty("目录节点唯一标识")
    private String nodeId;
    @ApiModelProperty("节点名称")
    private String nodeName;
    @ApiModelProperty("节点的轮廓渲染索引")
    private DatasetRenderDTO rangeRender;
    @ApiModelProperty("节点的渲染索引")
    private DatasetRenderDTO render;
}
