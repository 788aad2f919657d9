/*
 * Coverage analysis input: an area as WKT and the data ids analysed.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 覆盖分析过滤条件(dataId数组)
 */
@Data
public class CoverageAnalyseFilterDTO {

    @ApiModelProperty(value = "分析范围(WKT)")
    private String geometry;

    @ApiModelProperty(value = "dataId数组")
    private List<String> dataIdArray;
}
