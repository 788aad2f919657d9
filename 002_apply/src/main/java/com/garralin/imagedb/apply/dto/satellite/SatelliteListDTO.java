/*
 * Wraps the satellite array as a list of SatelliteImageDataFilterDTO, resolved from this same
 * package.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class SatelliteListDTO {

    @ApiModelProperty("卫星数组")
    private List<SatelliteImageDataFilterDTO> satelliteArray;
}
