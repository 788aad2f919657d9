/*
 * Request body for editing one dataset field. Lombok @Data generates its accessors, and the
 * Swagger annotations describe the model without validating any value.
 */
package com.garralin.imagedb.dataset.dto.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description: 入参字段，用来编辑数据集字段
 */
@Data
public class ImgFieldEditDTO {
    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty(value = "查询界面类型", notes = "com.garralin.imagedb.dataset.constant.FilterInputTypeEnum")
    private Integer queryUiType;

    /**
     * The format of this value depends on queryUiType, so the two fields must be changed together.
     */
    @ApiModelProperty(value = "UI参数，根据UI类型不同，此字段值也不同")
    private String queryUiParams;

    @ApiModelProperty(value = "名称")
    private String name;

    /**
     * Marking the field as required only documents it, so a request that omits it still arrives
     * with null here.
     */
    @ApiModelProperty(value = "字段类型",
            required = true, notes = "com.garralin.adf.gis.geodb.field.FieldType")
    private Integer fieldType;

    @ApiModelProperty(value = "字段长度")
    private Integer length;

    @ApiModelProperty(value = "字段默认值", allowEmptyValue = true)
    private String defaultValue;

    /**
     * Boxed Boolean, so null (not given) is distinct from false.
     */
    @ApiModelProperty(value = "是否可以为空", example = "true")
    private Boolean nullable;

    @ApiModelProperty(value = "值域标识")
    private String domainId;
}
