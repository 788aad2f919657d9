/*
 * Groups what a catalog query returns for image samples: the object ids of the image records, a
 * data identifier, and separate render settings for images, regions and labels. @Data supplies
 * accessors and value-based equality.
 */
package com.garralin.imagedb.dataset.dto.query.catalog;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImageSampleDataQueryResultDTO {

    @ApiModelProperty(value = "图片数据ObjectId列表")
    private List<String> imageObjectIdList;

    @ApiModelProperty(value = "图片渲染信息")
    private DatasetRenderDTO imageRender;

    @ApiModelProperty(value = "数据标识")
    private String dataId;

    @ApiModelProperty(value = "区域渲染信息")
    private DatasetRenderDTO regionRender;

    @ApiModelProperty(value = "标签渲染信息")
    private DatasetRenderDTO labelRender;

}
