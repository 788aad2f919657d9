/*
 * Extends the geo datum dataset object with an image type model, a snapshot render index and named
 * sub-datasets; Lombok @Data generates accessors for these added fields, while inherited fields
 * keep their superclass accessors.
 */
package com.garralin.imagedb.dataset.dto.dataset;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@Data
public class ImageGeoDatasetDTO extends GeoDatumDatasetDTO {

    @ApiModelProperty("影像类型模型")
    private ImgDatumTypeDTO datumTypeModel;

    @ApiModelProperty("快视图渲染索引")
    private DatasetRenderDTO snapshotRender;

    /**
     * Each sub-dataset is held under a String key and typed as the base DatasetDTO.
     */
    @ApiModelProperty("子数据集")
    private Map<String, DatasetDTO> subsets;
}
