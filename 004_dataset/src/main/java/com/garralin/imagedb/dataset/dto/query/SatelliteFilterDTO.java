/*
 * Filters on one satellite by name, together with the image type code it applies to and the sensor
 * names accepted for it.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 卫星及其传感器过滤条件
 */
@Data
public class SatelliteFilterDTO {

    @ApiModelProperty(value = "卫星名称")
    private String name;

    @ApiModelProperty(value = "影像类型，11-原始影像，21-成果影像")
    private Integer imageType;

    @ApiModelProperty(value = "传感器数组")
    private List<String> sensorArray;
}
