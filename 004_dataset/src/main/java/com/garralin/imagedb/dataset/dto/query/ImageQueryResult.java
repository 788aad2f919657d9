/*
 * Holds one image query answer: the image rows, a Long total, the returned field descriptions, and
 * two render indexes, one for the snapshot layer and one for the partition range layer, so a
 * client can draw both next to the list.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 影像查询结果
 */
@Data
public class ImageQueryResult {

    @ApiModelProperty("影像列表")
    private List<ImageResult> data;

    @ApiModelProperty("总数")
    private Long total;

    @ApiModelProperty("返回字段")
    private List<ReturnField> fields;

    @ApiModelProperty("快视图渲染索引")
    private DatasetRenderDTO snapshotRender;

    @ApiModelProperty("分区范围渲染索引")
    private DatasetRenderDTO rangeRender;
}
