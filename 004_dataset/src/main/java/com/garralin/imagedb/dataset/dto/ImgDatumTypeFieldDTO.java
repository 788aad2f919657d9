/*
 * Defines one field of an image datum type by extending the shared FieldDTO with the owning type's
 * identifier, the managed field's identifier, role flags and an ordering position.
 */
package com.garralin.imagedb.dataset.dto;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Inherited FieldDTO properties take no part in equals or hashCode.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ImgDatumTypeFieldDTO extends FieldDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "影像类型模型标识")
    private String datumTypeId;

    /**
     * The flags use boxed Boolean, so each one can be null as well as true or false.
     */
    @ApiModelProperty(value = "是否为标识字段")
    private Boolean identify;

    @ApiModelProperty(value = "是否为名称字段")
    private Boolean datumName;

    @ApiModelProperty(value = "是否是系统字段")
    private Boolean systemField;

    @ApiModelProperty(value = "是否显示")
    private Boolean display;

    @ApiModelProperty(value = "是否可查询")
    private Boolean canQuery;

    @ApiModelProperty(value = "是否可编辑")
    private Boolean canEdit;

    @ApiModelProperty(value = "字段管理中的字段标识")
    private String fieldId;

    @ApiModelProperty(value = "字段顺序")
    private Integer order;
}
