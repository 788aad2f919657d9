/*
 * Extends the mosaic datum dataset object with the same image type model and snapshot render index
 * as the geo dataset object, but with no sub-dataset map.
 */
package com.garralin.imagedb.dataset.dto.dataset;

import com.garralin.adf.dms.datasource.dto.datum.GeoMosaicDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ImageMosaicDatasetDTO extends GeoMosaicDatumDatasetDTO {

    @ApiModelProperty("影像类型模型")
    private ImgDatumTypeDTO datumTypeModel;

    @ApiModelProperty("快视图渲染索引")
    private DatasetRenderDTO snapshotRender;
}
