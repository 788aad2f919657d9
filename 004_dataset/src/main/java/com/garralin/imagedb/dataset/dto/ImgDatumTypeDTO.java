/*
 * Describes an image datum type as a node in a tree: it extends ImgTreeBaseDTO, holds its field
 * definitions and file-structure models, and nests child types through subDatumTypes, so the
 * structure is recursive.
 */
package com.garralin.imagedb.dataset.dto;

import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * With callSuper set to false, equals and hashCode compare only the fields declared in this class
 * and ignore those inherited from ImgTreeBaseDTO.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ImgDatumTypeDTO extends ImgTreeBaseDTO {
    @ApiModelProperty(value = "标识字段")
    private List<String> identifyFields;

    @ApiModelProperty(value = "名称字段")
    private String datumNameField;

    @ApiModelProperty(value = "字段列表")
    List<ImgDatumTypeFieldDTO> fields;

    @ApiModelProperty(value = "文件结构模型组")
    private List<FileModelDTO> fileModels;

    @ApiModelProperty(value = "影像类型，11-原始影像，21-成果影像，31-影像样本，41-瓦片样本")
    private Integer imageType;
    @ApiModelProperty(value = "要素类型",notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    @ApiModelProperty(value = "子影像类型")
    private List<ImgDatumTypeDTO> subDatumTypes;
}
