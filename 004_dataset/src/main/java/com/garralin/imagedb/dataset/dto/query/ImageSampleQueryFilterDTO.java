/*
 * Holds the criteria for a paged image-sample search: a spatial filter (relation plus geometry
 * string), sample type, scheme and class lists, and earlier and later sample filters. Lombok @Data
 * generates accessors, equals, hashCode and toString.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageSampleQueryFilterDTO {
    @ApiModelProperty(value = "影像类型，31-影像样本影像数据集，41-瓦片样本影像数据集")
    private Integer imageType;

    @ApiModelProperty(value = "空间关系", example = "Intersects")
    private SpatialRelationType relation;

    @ApiModelProperty(value = "几何过滤条件")
    private String geometry;

    /**
     * The required flag only marks the field in the generated API docs; nothing in this class
     * rejects a null value.
     */
    @ApiModelProperty(value = "样本类型", required = true)
    private String sceneType;

    @ApiModelProperty(value = "样本方案")
    private List<String> sampleSchemeList;

    @ApiModelProperty(value = "标签类别")
    private List<String> classIdList;

    @ApiModelProperty(value = "前期")
    private ImageSampleFilterDTO oldSample;

    @ApiModelProperty(value = "后期")
    private ImageSampleFilterDTO sample;

    @ApiModelProperty(value = "分页索引", example = "0")
    private Integer pageIndex;

    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows;
}
