/*
 * Carries one image hit: dataset, data and object identifiers, a Base64 thumbnail, attribute
 * values and a geometry string, with accessors generated by Lombok.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@Data
public class ImageResult {
    @ApiModelProperty("数据集id")
    private String datasetId;
    @ApiModelProperty("dataId")
    private String dataId;
    @ApiModelProperty("objectId(用于动态影像服务过滤)")
    private String objectId;
    @ApiModelProperty("缩略图(base64)")
    private String thumbBase64;
    @ApiModelProperty("属性值")
    private Map<String, Object> attributes;
    @ApiModelProperty("空间范围")
    private String geometry;
    /**
     * Boxed Boolean, so besides true or false it may be null when unset.
     */
    @ApiModelProperty("是否被放入回收站")
    private Boolean recycled;
}
