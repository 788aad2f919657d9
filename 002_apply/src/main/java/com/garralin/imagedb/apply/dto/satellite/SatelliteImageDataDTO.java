/*
 * One image data entry: its name and data identifier, plus the identifier of the satellite it
 * belongs to.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SatelliteImageDataDTO {
    @ApiModelProperty("卫星标识")
    private String satelliteId;

    @ApiModelProperty("数据名称")
    private String imageDataName;

    @ApiModelProperty("数据标识")
    private String dataId;
}
