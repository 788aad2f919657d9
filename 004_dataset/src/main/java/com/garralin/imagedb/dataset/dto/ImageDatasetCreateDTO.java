/*
 * Request payload for creating an image dataset; Lombok's @Data generates the accessors, equals,
 * hashCode and toString from the fields below.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageDatasetCreateDTO {
    @ApiModelProperty(value = "数据源key",required = true)
    private String dsKey;
    @ApiModelProperty(value = "名称",required = true)
    private String name;
    @ApiModelProperty(value = "别名")
    private String aliasName;
    @ApiModelProperty(value = "描述信息")
    private String desc;
    @ApiModelProperty(value = "影像类型模型标识")
    private String datumTypeModelId;
    @ApiModelProperty(value = "数据时相")
    private String dataPhase;
    /**
     * A newly constructed instance holds 0 rather than null here, even though Swagger marks the
     * field as required.
     */
    @ApiModelProperty(value = "空间参考srid",required = true)
    private Integer srid=0;
}
