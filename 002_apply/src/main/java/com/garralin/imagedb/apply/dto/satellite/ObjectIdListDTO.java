/*
 * Request body carrying a list of object ids.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ObjectIdListDTO {

    @ApiModelProperty("objectid集合")
    private List<String> ids;
}
