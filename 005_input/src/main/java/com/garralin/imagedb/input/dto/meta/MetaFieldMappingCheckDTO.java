/*
 * Adds a check result string to a meta field mapping; Lombok equality ignores the inherited
 * mapping fields.
 */
package com.garralin.imagedb.input.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class MetaFieldMappingCheckDTO extends MetaFieldMappingDTO{

    @ApiModelProperty("校验结果")
    private String checkResult;
}
