/*
 * Groups image data entries under one satellite identifier; each entry also carries its own
 * satellite identifier field.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class SatelliteImageDataResultDTO {

    @ApiModelProperty("卫星标识")
    private String satelliteId;

    @ApiModelProperty("数据列表")
    private List<SatelliteImageDataDTO> dataList;
}
