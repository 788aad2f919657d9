/*
 * Gathers the criteria for an image search: image type, spatial relation with one or several
 * geometries, acquisition and import time ranges, cloud bounds, satellites, classification paths,
 * paging, thumbnail size and sort order.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageQueryFilterDTO {

    /**
     * The documented codes are 11 for raw images and 21 for processed images.
     */
    @ApiModelProperty(value="影像类型，11-原始影像，21-成果影像")
    private Integer imageType;

    @ApiModelProperty(value="空间关系",example = "Intersects")
    private SpatialRelationType relation;

    @ApiModelProperty(value="几何过滤条件")
    private String geometry;

    @ApiModelProperty(value="几何过滤条件数组")
    private List<String> geometryList;

    @ApiModelProperty(value="采集时间数组")
    private List<TimeFilterDTO> productTimeArray;

    @ApiModelProperty(value="入库时间数组")
    private List<TimeFilterDTO> importTimeArray;

    /**
     * The bound is a boxed Double, so it can be left null separately from the maximum.
     */
    @ApiModelProperty(value="最小云量")
    private Double minCloudPercent;

    @ApiModelProperty(value="最大云量")
    private Double maxCloudPercent;

    @ApiModelProperty(value="卫星数组")
    private List<SatelliteFilterDTO> satelliteArray;

    /**
     * Each entry is a classification route whose levels are separated by a slash.
     */
    @ApiModelProperty(value="影像分类路由数组（分割符为 / ）")
    private List<String> classifyArray;

    @ApiModelProperty(value="分页索引",example = "0")
    private Integer pageIndex;

    @ApiModelProperty(value="每页数量",example = "10")
    private Integer rows;

    @ApiModelProperty(value="缩略图尺寸(64/128/256)")
    private Integer thumbSize;

    /**
     * The sort codes are 1 satellite, 2 sensor, 3 acquisition time, 4 cloud, 5 data size, 6
     * resolution and 7 name; the Lombok accessors keep the field's spelling, as in getOderFieldId.
     */
    @ApiModelProperty(value="排序字段 卫星-1 传感器-2 影像采集时间/时相-3 云量-4 数据大小-5 分辨率-6 数据名称-7")
    private Integer oderFieldId;

    /**
     * A value of 0 sorts ascending and 1 sorts descending.
     */
    @ApiModelProperty(value="排序方式(0-升序 ASC ，1-降序 DESC)")
    private Integer sortType;

}
