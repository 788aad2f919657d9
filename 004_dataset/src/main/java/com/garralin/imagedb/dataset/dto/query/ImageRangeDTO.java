/*
 * Bundles the data, object and satellite identifier lists that select a set of images with their
 * snapshot and range render indexes and a merged extent; Lombok generates the accessors and
 * Swagger documents them.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageRangeDTO {
    @ApiModelProperty("dataId数组")
    private List<String> dataIdArray;
    @ApiModelProperty("objectId数组")
    private List<String> objectIdArray;
    @ApiModelProperty("卫星名称数组")
    private List<String> satelliteArray;
    @ApiModelProperty("快视图渲染索引")
    private DatasetRenderDTO snapshotRender;
    @ApiModelProperty("分区范围渲染索引")
    private DatasetRenderDTO rangeRender;
    /**
     * The merged extent is held as a plain String, so its geometry format is whatever the producer
     * writes.
     */
    @ApiModelProperty("目标数据的合并范围")
    private String mergeGeometry;
}
