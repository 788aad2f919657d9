/*
 * One feature for export: field values keyed by field name, and its geometry as a string.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@Data
public class FeatureExportDTO {

    @ApiModelProperty("属性，字段名和字段值的键值对")
    private Map<String, String> properties;

    @ApiModelProperty("空间信息")
    private String geometry;
}
