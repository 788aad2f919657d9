/*
 * Turns generic datum datasets that the image library has registered into image dataset types, and
 * leaves all other datasets unwrapped. Both methods first fetch the registered-id map from the
 * image dataset service and act only when the dataset's id is a key in it. The summary method
 * relabels the datum type in place. The detail method builds an image-specific DTO, copies the
 * source's properties into it and attaches the datum type model and converted fields.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatasetWrapper;
import com.garralin.imagedb.config.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.config.service.ImgDatumTypeService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;
import com.garralin.imagedb.dataset.service.ImageDatasetService;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 基准数据集包装实现：将影像库登记的基准数据集转换为影像数据集
 */
@Service
public class DatumDatasetWrapperImpl implements DatumDatasetWrapper {
    @Resource
    private ImageDatasetService imageDatasetService;

    @Resource
    private ImgDatumTypeService imgDatumTypeService;

    @Resource
    private DataSourceManager dataSourceManager;


    @Override
    public SimpleDatasetDTO wrapDatumDataset(SimpleDatasetDTO simpleDatasetDTO) {
        // The map is fetched again on every call, so newly registered datasets are seen without
        // any local caching.
        Map<String, String> imageDatumDatasetMap = imageDatasetService.imageDatumDatasetIdMap();
        if (imageDatumDatasetMap.containsKey(simpleDatasetDTO.getId())) {
            DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(simpleDatasetDTO.getDatumType());
            switch (datumType) {
                case GeoDatumDataset:
                    // The same instance is mutated and returned, so the caller's object now
                    // carries the image type value.
                    simpleDatasetDTO.setDatumType(ImageDatasetTypeEnum.GeoImageDataset.getValue());
                    return simpleDatasetDTO;
                case GeoMosaicDatumDataset:
                    simpleDatasetDTO.setDatumType(ImageDatasetTypeEnum.GeoMosaicImageDataset.getValue());
                    return simpleDatasetDTO;
            }
        }

        // Null is returned for an unregistered id, and also for a registered id whose datum type
        // matches neither case.
        return null;
    }

    @Override
    public DatumDatasetDTO wrapDatumDatasetDetail(DatumDatasetDTO datasetDTO) {
        Map<String, String> imageDatumDatasetMap = imageDatasetService.imageDatumDatasetIdMap();
        if (imageDatumDatasetMap.containsKey(datasetDTO.getId())) {
            // The map's value for this id is used as the key for the datum type detail lookup.
            ImgDatumTypeDTO datumType = imgDatumTypeService.getDetail(imageDatumDatasetMap.get(datasetDTO.getId()));
            DatumDatasetTypeEnum type = DatumDatasetTypeEnum.getByValue(datasetDTO.getDatumType());
            DatumDatasetDTO newDataset;
            switch (type) {
                case GeoDatumDataset:
                    newDataset = new ImageGeoDatasetDTO();
                    // The copy runs before the overrides below, so the copied datum type is then
                    // replaced with the image type.
                    BeanUtils.copyProperties(datasetDTO, newDataset);
                    newDataset.setDatumType(ImageDatasetTypeEnum.GeoImageDataset.getValue());
                    ((ImageGeoDatasetDTO) newDataset).setDatumTypeModel(datumType);
                    // Only the geo variant resolves a snapshot render, reached through the
                    // source's geo dataset id.
                    String snapshotDatasetId = imageDatasetService.getSnapshotDatasetId(datasetDTO.getGeoDatasetId());
                    ((ImageGeoDatasetDTO) newDataset).setSnapshotRender(dataSourceManager.getDatasetRender(snapshotDatasetId));
                    break;
                case GeoMosaicDatumDataset:
                    newDataset = new ImageMosaicDatasetDTO();
                    BeanUtils.copyProperties(datasetDTO, newDataset);
                    newDataset.setDatumType(ImageDatasetTypeEnum.GeoMosaicImageDataset.getValue());
                    ((ImageMosaicDatasetDTO) newDataset).setDatumTypeModel(datumType);
                    break;
                default:
                    // A registered dataset of another datum type is returned as-is, without the
                    // datum model or field conversion.
                    return datasetDTO;
            }

            // Any fields copied from the source are replaced by the registered datum type's
            // fields, each converted by the image dataset service.
            newDataset.setFields(ListUtil.convertAll(datumType.getFields(), f -> {
                return imageDatasetService.convertDatumFieldDTO(f);
            }));

            return newDataset;
        }
        // An unregistered id yields null rather than the original DTO.
        return null;
    }
}
