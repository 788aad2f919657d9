/*
 * Collects the filter, paging and sorting criteria of an image query, with Lombok @Data supplying
 * accessors. Every field is a nullable reference, so an unset criterion arrives as null.
 */
package com.garralin.imagedb.dataset.dto.hanlp;

import com.garralin.imagedb.dataset.dto.query.SatelliteFilterDTO;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class QueryWordsFilter {

    @ApiModelProperty(value = "地点")
    private String place;

    @ApiModelProperty(value = "区域定位方案的区域标识")
    private String regionId;

    /**
     * Satellite filters as structured objects, kept separate from the plain satellite strings in
     * satelliteNatures.
     */
    @ApiModelProperty(value = "卫星名称数组")
    private List<SatelliteFilterDTO> satelliteArray;

    @ApiModelProperty(value = "卫星数组")
    private List<String> satelliteNatures;

    @ApiModelProperty(value = "采集时间")
    private TimeFilterDTO productTime;

    @ApiModelProperty(value = "入库时间")
    private TimeFilterDTO importTime;

    /**
     * Only the codes 11, 21 and 71 are documented, and nothing here rejects other values.
     */
    @ApiModelProperty(value = "影像类型，11-原始影像，21-成果影像, 71-专题产品")
    private Integer imageType;

    @ApiModelProperty(value = "图层名称")
    private String layer;

    @ApiModelProperty(value = "数据集ID")
    private String datasetId;

    @ApiModelProperty(value = "数据集名称")
    private String datasetName;

    @ApiModelProperty(value = "数据源Key")
    private String dsKey;

    @ApiModelProperty(value = "提示信息")
    private String displayMessage;

    @ApiModelProperty(value = "分页索引", example = "0")
    private Integer pageIndex;

    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows;

    @ApiModelProperty(value = "缩略图尺寸(64/128/256)")
    private Integer thumbSize;

    /**
     * Holds a numeric code rather than a column name. For example, 4 selects cloud cover, and
     * sortType 1 then sorts it in descending order.
     */
    @ApiModelProperty(value = "排序字段 卫星-1 传感器-2 影像采集时间/时相-3 云量-4 数据大小-5 分辨率-6 数据名称-7")
    private Integer oderFieldId;

    @ApiModelProperty(value = "排序方式(0-升序 ASC ，1-降序 DESC)")
    private Integer sortType;
}
