/*
 * Selects images by an explicit list of data ids and gives the thumbnail size, documented as 64,
 * 128 or 256.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageQueryDataIdFilterDTO {

    @ApiModelProperty(value="dataId数组")
    private List<String> dataIdArray;

    @ApiModelProperty(value="缩略图尺寸(64/128/256)")
    private Integer thumbSize;

}
