/*
 * Carries the editable properties of an image datum type: id, name, parent node, image and feature
 * type codes, linked file structure model ids and a simplified field list.
 */
package com.garralin.imagedb.dataset.dto.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImgDatumTypeEditDTO {
    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("父节点标识")
    private String pid;

    /**
     * Starts at 11, so Jackson leaves 11 when the JSON omits the property, but an explicit null
     * overwrites it.
     */
    @ApiModelProperty(value = "影像类型，11-原始影像，21-成果影像，31-影像样本，41-瓦片样本", example = "11")
    private Integer imageType = 11;

    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    @ApiModelProperty("文件结构模型标识列表")
    private List<String> fileModelIdArray;

    @ApiModelProperty("字段列表")
    private List<ImgFieldSimpleDTO> fieldArray;
}
