/*
 * Request to export a list of features under an output name, with source and target SRIDs and
 * field names.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class GeometryExportDTO {

    @ApiModelProperty("文件名")
    private String outputName;

    @ApiModelProperty("源坐标系")
    private Integer srcSrid;

    @ApiModelProperty("目标坐标系")
    private Integer targetSrid;

    /**
     * Integer code: 0 point, 1 line, 2 polygon; nothing here rejects other values.
     */
    @ApiModelProperty("要素类型 0-点 1-线 2-面")
    private Integer featureType;

    @ApiModelProperty("字段名")
    private List<String> fieldNameList;

    @ApiModelProperty("要素")
    private List<FeatureExportDTO> features;
}
