/*
 * Describes one piece of a tile sample, filled by ImageCatalogQueryServiceImpl.queryTileSample:
 * its type key, display name and file path, and the file bytes as Base64 when the path named a
 * readable file.
 */
package com.garralin.imagedb.dataset.dto.query.catalog;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 瓦片样本的一张小片（影像或标签）
 */
@Data
public class TileSampleDTO {

    @ApiModelProperty(value = "小片类型(x1-前时相影像 x2-影像 y-标签 y1-前时相标签 y2-后时相标签)")
    private String type;

    @ApiModelProperty(value = "小片名称")
    private String name;

    @ApiModelProperty(value = "文件路径")
    private String path;

    @ApiModelProperty(value = "图片(base64)")
    private String imageBase64;
}
