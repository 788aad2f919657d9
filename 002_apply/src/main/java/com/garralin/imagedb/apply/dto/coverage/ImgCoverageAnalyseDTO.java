/*
 * Adds a string coverage boundary to the fields inherited from the coverage-analysis entity.
 */
package com.garralin.imagedb.apply.dto.coverage;

import com.garralin.imagedb.apply.entity.ImgCoverageAnalyse;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok's generated equals and hashCode here compare only intersectionBoundary, not inherited
 * fields.
 */
@Data
public class ImgCoverageAnalyseDTO extends ImgCoverageAnalyse {
    @ApiModelProperty("覆盖边界")
    private String intersectionBoundary;
}
