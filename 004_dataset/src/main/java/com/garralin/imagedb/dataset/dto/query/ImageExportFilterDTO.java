/*
 * Describes an image export request: which kind of export, an optional geometry, and the data ids
 * to export.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageExportFilterDTO {

    /**
     * The notes name ImageExportTypeEnum as the source of valid codes, and required only marks the
     * field in the Swagger docs without validating it.
     */
    @ApiModelProperty(value="字段类型",notes = "com.garralin.imagedb.dataset.constant.ImageExportTypeEnum",required = true)
    private Integer exportType;

    /**
     * Needed only when exporting the area that the images do not cover.
     */
    @ApiModelProperty(value="几何过滤条件-导出未覆盖范围时需要传递此参数")
    private String geometry;

    @ApiModelProperty(value="dataId数组",required = true)
    private List<String> dataIdArray;
}
