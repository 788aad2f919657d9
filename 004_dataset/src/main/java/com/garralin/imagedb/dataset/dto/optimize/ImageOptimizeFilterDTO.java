/*
 * Query filter extended with a cloud-cover weight for automatic best-image selection.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 自动优选过滤条件
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ImageOptimizeFilterDTO extends ImageQueryFilterDTO {

    /**
     * cloudWeight 0.3 leaves a time weight of 0.7.
     */
    @ApiModelProperty(value = "云量权重(0~1)，时相权重为 1-云量权重", example = "0.5")
    private Double cloudWeight;
}
