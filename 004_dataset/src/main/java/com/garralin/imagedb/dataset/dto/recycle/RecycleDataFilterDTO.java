/*
 * Filter naming one dataset and its object ids; Lombok @Data generates the accessors.
 */
package com.garralin.imagedb.dataset.dto.recycle;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class RecycleDataFilterDTO {
    @ApiModelProperty(value = "影像数据集标识")
    private String datasetId;

    /**
     * Being a List, it keeps ids in order and keeps duplicates.
     */
    @ApiModelProperty(value = "要素标识列表")
    private List<String> objectIdList;
}
