/*
 * Holds the definition of one image-dataset field on top of whatever ImgTreeBaseDTO supplies: its
 * type code, length, default, nullability, value domain, query-screen control and that control's
 * parameters, field category, and the dataset types that must carry it. Every accessor reads or
 * writes its field directly with no checks, and the Swagger annotations only document the API.
 * equals, hashCode and toString all consult just the nine fields declared here, so two objects
 * that differ only in inherited state compare equal and print the same.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 影像字段基础信息结构
 */
public class ImgFieldBaseDTO extends ImgTreeBaseDTO {

    /**
     * Integer code whose values are listed by the FieldType type named in the notes. It is marked
     * required in the API description, but nothing in this class rejects null.
     */
    @ApiModelProperty(value = "字段类型", notes = "com.garralin.adf.gis.geodb.field.FieldType", required = true)
    private Integer fieldType;

    @ApiModelProperty(value = "字段长度")
    private Integer length;

    @ApiModelProperty(value = "字段默认值", allowEmptyValue = true)
    private String defaultValue;

    /**
     * Boxed Boolean, so null stays distinct from false; equals treats two nulls as matching.
     */
    @ApiModelProperty(value = "是否可以为空", example = "true")
    private Boolean nullable;

    @ApiModelProperty("值域标识")
    private String domainId;

    /**
     * Code from FilterInputTypeEnum that picks the query-screen control. queryUiParams is read
     * according to this code, so change the two together.
     */
    @ApiModelProperty(value = "查询界面类型", notes = "com.garralin.imagedb.dataset.constant.FilterInputTypeEnum")
    private Integer queryUiType;

    @ApiModelProperty(value = "UI参数，根据UI类型不同，此字段值也不同")
    private String queryUiParams;

    /**
     * Category code, documented by the annotation as 0 system, 1 inherent and 2 extension field.
     */
    @ApiModelProperty(value = "类型0-系统字段，1-固有字段，2-扩展字段", example = "2")
    private Integer type;

    /**
     * The setter keeps the given list itself and the getter hands that same list back, so changes
     * made through either reference show up here and alter equals and hashCode. Comparison follows
     * List.equals, so order and duplicates count.
     */
    @ApiModelProperty(value = "表示那些影像数据集必有该字段")
    private List<Integer> imageDatasetTypes;

    public Integer getFieldType() {
        return this.fieldType;
    }

    public Integer getLength() {
        return this.length;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public Boolean getNullable() {
        return this.nullable;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public Integer getQueryUiType() {
        return this.queryUiType;
    }

    public String getQueryUiParams() {
        return this.queryUiParams;
    }

    public Integer getType() {
        return this.type;
    }

    public List<Integer> getImageDatasetTypes() {
        return this.imageDatasetTypes;
    }

    public void setFieldType(final Integer fieldType) {
        this.fieldType = fieldType;
    }

    public void setLength(final Integer length) {
        this.length = length;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setNullable(final Boolean nullable) {
        this.nullable = nullable;
    }

    public void setDomainId(final String domainId) {
        this.domainId = domainId;
    }

    public void setQueryUiType(final Integer queryUiType) {
        this.queryUiType = queryUiType;
    }

    public void setQueryUiParams(final String queryUiParams) {
        this.queryUiParams = queryUiParams;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setImageDatasetTypes(final List<Integer> imageDatasetTypes) {
        this.imageDatasetTypes = imageDatasetTypes;
    }

    /**
     * Compares the nine declared fields null-safely and stops at the first mismatch: the numbers
     * and the Boolean first, then the strings, then the list. Calling other.canEqual(this) after
     * the instanceof test keeps the result symmetric when a subclass narrows canEqual.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImgFieldBaseDTO)) return false;
        final ImgFieldBaseDTO other = (ImgFieldBaseDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$fieldType = this.getFieldType();
        final Object other$fieldType = other.getFieldType();
        if (this$fieldType == null ? other$fieldType != null : !this$fieldType.equals(other$fieldType)) return false;
        final Object this$length = this.getLength();
        final Object other$length = other.getLength();
        if (this$length == null ? other$length != null : !this$length.equals(other$length)) return false;
        final Object this$nullable = this.getNullable();
        final Object other$nullable = other.getNullable();
        if (this$nullable == null ? other$nullable != null : !this$nullable.equals(other$nullable)) return false;
        final Object this$queryUiType = this.getQueryUiType();
        final Object other$queryUiType = other.getQueryUiType();
        if (this$queryUiType == null ? other$queryUiType != null : !this$queryUiType.equals(other$queryUiType))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$defaultValue = this.getDefaultValue();
        final Object other$defaultValue = other.getDefaultValue();
        if (this$defaultValue == null ? other$defaultValue != null : !this$defaultValue.equals(other$defaultValue))
            return false;
        final Object this$domainId = this.getDomainId();
        final Object other$domainId = other.getDomainId();
        if (this$domainId == null ? other$domainId != null : !this$domainId.equals(other$domainId)) return false;
        final Object this$queryUiParams = this.getQueryUiParams();
        final Object other$queryUiParams = other.getQueryUiParams();
        if (this$queryUiParams == null ? other$queryUiParams != null : !this$queryUiParams.equals(other$queryUiParams))
            return false;
        final Object this$imageDatasetTypes = this.getImageDatasetTypes();
        final Object other$imageDatasetTypes = other.getImageDatasetTypes();
        if (this$imageDatasetTypes == null ? other$imageDatasetTypes != null : !this$imageDatasetTypes.equals(other$imageDatasetTypes))
            return false;
        return true;
    }

    /**
     * Overrides the parent's canEqual so that a subclass can return false for plain
     * ImgFieldBaseDTO instances and so be kept out of equals.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ImgFieldBaseDTO;
    }

    /**
     * Folds the same nine fields in the same order as equals, multiplying by 59 and adding 43 for
     * a null. With fieldType 1 and length null, the first two steps give 1*59+1 = 60 and 60*59+43
     * = 3583.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fieldType = this.getFieldType();
        result = result * PRIME + ($fieldType == null ? 43 : $fieldType.hashCode());
        final Object $length = this.getLength();
        result = result * PRIME + ($length == null ? 43 : $length.hashCode());
        final Object $nullable = this.getNullable();
        result = result * PRIME + ($nullable == null ? 43 : $nullable.hashCode());
        final Object $queryUiType = this.getQueryUiType();
        result = result * PRIME + ($queryUiType == null ? 43 : $queryUiType.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $defaultValue = this.getDefaultValue();
        result = result * PRIME + ($defaultValue == null ? 43 : $defaultValue.hashCode());
        final Object $domainId = this.getDomainId();
        result = result * PRIME + ($domainId == null ? 43 : $domainId.hashCode());
        final Object $queryUiParams = this.getQueryUiParams();
        result = result * PRIME + ($queryUiParams == null ? 43 : $queryUiParams.hashCode());
        final Object $imageDatasetTypes = this.getImageDatasetTypes();
        result = result * PRIME + ($imageDatasetTypes == null ? 43 : $imageDatasetTypes.hashCode());
        return result;
    }

    /**
     * Lists only this class's fields; inherited values do not appear.
     */
    @Override
    public String toString() {
        return "ImgFieldBaseDTO(fieldType=" + this.getFieldType() + ", length=" + this.getLength() + ", defaultValue=" + this.getDefaultValue() + ", nullable=" + this.getNullable() + ", domainId=" + this.getDomainId() + ", queryUiType=" + this.getQueryUiType() + ", queryUiParams=" + this.getQueryUiParams() + ", type=" + this.getType() + ", imageDatasetTypes=" + this.getImageDatasetTypes() + ")";
    }
}
