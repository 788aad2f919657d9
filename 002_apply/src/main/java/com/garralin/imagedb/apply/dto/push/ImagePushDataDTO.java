/*
 * Identifies one pushed data item by its id and name, and Lombok @Data generates the accessors.
 */
package com.garralin.imagedb.apply.dto.push;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImagePushDataDTO {

    @ApiModelProperty(value = "数据标识")
    private String dataId;
    @ApiModelProperty(value = "数据名称")
    private String dataName;
}
