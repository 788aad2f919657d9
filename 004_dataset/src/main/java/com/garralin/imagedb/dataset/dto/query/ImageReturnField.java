/*
 * Adds edit, type and nullability flags to the shared return-field description.
 */
package com.garralin.imagedb.dataset.dto.query;

import com.garralin.adf.dms.datasource.dto.query.ReturnField;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = false, equals and hashCode compare only these three fields and ignore every
 * inherited one.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ImageReturnField extends ReturnField {
    @ApiModelProperty("是否可编辑")
    private Boolean canEdit;
    @ApiModelProperty(value = "字段类型", notes = "com.garralin.adf.gis.geodb.field.FieldType")
    private Integer fieldType;
    @ApiModelProperty("是否可以为空")
    private Boolean nullable;
}
