/*
 * One node of the coverage analysis result tree, split by satellite and then sensor through
 * children. Each node carries its image count, size, and coverage figures as numbers and WKT
 * geometries. It also carries the object ids and data sources behind it, optional extended
 * statistics, and render indexes for snapshots and range display.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.imagedb.dataset.dto.coverage.CoverageAnalyseExtendResultDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 覆盖分析结果(树节点)
 */
@Data
public class CoverageAnalyseResultDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "父节点标识")
    private String pid;

    @ApiModelProperty(value = "卫星")
    private String satellite;

    @ApiModelProperty(value = "传感器")
    private String sensor;

    /**
     * Number of images counted under this node.
     */
    @ApiModelProperty(value = "影像数量")
    private Integer count;

    /**
     * Size is kept as text, not a number.
     */
    @ApiModelProperty(value = "数据大小")
    private String dataSize;

    @ApiModelProperty(value = "覆盖率")
    private Double coveragePercent;

    /**
     * Covered part of the analysis area, with overlaps counted once.
     */
    @ApiModelProperty(value = "覆盖面积")
    private Double intersectionArea;

    /**
     * Being a sum over images, this can exceed the covered area wherever images overlap.
     */
    @ApiModelProperty(value = "影像与分析范围相交面积之和")
    private Double intersectionAreaSum;

    @ApiModelProperty(value = "分析范围面积")
    private Double regionArea;

    /**
     * The covered and uncovered geometries are WKT strings, not parsed shapes.
     */
    @ApiModelProperty(value = "覆盖范围(WKT)")
    private String intersectionBoundary;

    @ApiModelProperty(value = "未覆盖范围(WKT)")
    private String unIntersectionBoundary;

    @ApiModelProperty(value = "影像合并范围(WKT)")
    private String unionGeometry;

    @ApiModelProperty(value = "objectId数组")
    private List<String> objectIdArray;

    @ApiModelProperty(value = "数据来源数组")
    private List<String> dataFromArray;

    @ApiModelProperty(value = "扩展统计项")
    private List<CoverageAnalyseExtendResultDTO> extendResults;

    /**
     * Children nest the same type, so a satellite node can hold sensor nodes.
     */
    @ApiModelProperty(value = "下级节点")
    private List<CoverageAnalyseResultDTO> children;

    /**
     * Render indexes for drawing this node's snapshots and range on a map.
     */
    @ApiModelProperty(value = "快视图渲染索引")
    private DatasetRenderDTO snapshotRender;

    @ApiModelProperty(value = "分区范围渲染索引")
    private DatasetRenderDTO rangeRender;
}
