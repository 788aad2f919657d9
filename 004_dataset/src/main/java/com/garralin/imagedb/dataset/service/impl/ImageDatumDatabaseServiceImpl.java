/*
 * Extends the generic datum database service so that datasets registered as image datasets are
 * returned with image-specific detail, and so that their queries hide rows marked as deleted.
 * getDatasetDetail starts from the base result and looks up the image record by the dataset id. It
 * then rebuilds the DTO according to the image dataset type, adding the type model, snapshot
 * render, sub-datasets and model-driven fields. The three query overrides first pass the caller's
 * filter through alterFilter, which appends an f_flag = 0 clause whenever the recycle service
 * reports records for the dataset. queryGeoDataset also strips the f_flag column and re-describes
 * each returned field from the type model.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.impl.DatumDatabaseServiceImpl;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;
import com.garralin.imagedb.dataset.dto.query.ImageReturnField;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Marked primary so Spring prefers this bean over other candidates of the same type when
 * injecting.
 */
@Service
@Primary
public class ImageDatumDatabaseServiceImpl extends DatumDatabaseServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(ImageDatumDatabaseServiceImpl.class);
    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private ImgDatumTypeService imgDatumTypeService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private ImageRecycleService imageRecycleService;

    /**
     * 获取数据集信息
     */
    @Override
    public DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String name) {
        // The base detail comes first because its id keys the image lookup and its properties are
        // copied into the image DTO; when no image record exists, the base result is returned
        // unchanged.
        DatumDatasetDTO datumDatasetDTO = super.getDatasetDetail(dataSourceDTO, name);

        ImgDataset imgDatasetInfo = imageDatasetService.getImgDataset(datumDatasetDTO.getId());
        if (imgDatasetInfo != null) {
            //这是影像数据集
            ImgDatumTypeDTO datumType = (ImgDatumTypeDTO) imgDatumTypeService.getDetail(imgDatasetInfo.getDatumTypeModelId());
            DatumDatasetDTO imageDatumDatasetDTO;
            ImageDatasetTypeEnum imageDatasetTypeEnum = ImageDatasetTypeEnum.getByValue(imgDatasetInfo.getImageDatasetType());
            switch (imageDatasetTypeEnum) {
                case OriginalImageDataset:
                    //原始影像数据集，按矢量数据集或拼接数据集返回
                    DatasetNameInfo geoNameInfo = new DatasetNameInfo(imgDatasetInfo.getGeoDatasetId());
                    // The geo dataset id is parsed into a name info whose type code decides
                    // between the feature-class and mosaic shapes.
                    if (geoNameInfo.getType().intValue() == DatasetTypeEnum.FeatureClass.getValue()) {
                        imageDatumDatasetDTO = new ImageGeoDatasetDTO();
                        BeanUtils.copyProperties(datumDatasetDTO, imageDatumDatasetDTO);
                        ((ImageGeoDatasetDTO) imageDatumDatasetDTO).setDatumTypeModel(datumType);
                        //获取矢量数据集的快照符号化
                        String snapshotDatasetId = imageDatasetService.getSnapshotDatasetId(datumDatasetDTO.getGeoDatasetId());
                        ((ImageGeoDatasetDTO) imageDatumDatasetDTO).setSnapshotRender(dataSourceManager.getDatasetRender(snapshotDatasetId));
                    } else if (geoNameInfo.getType().intValue() == DatasetTypeEnum.MosaicDataset.getValue()) {
                        imageDatumDatasetDTO = new ImageMosaicDatasetDTO();
                        BeanUtils.copyProperties(datumDatasetDTO, imageDatumDatasetDTO);
                        ((ImageMosaicDatasetDTO) imageDatumDatasetDTO).setDatumTypeModel(datumType);
                        //拼接数据集的快照符号化
                        ((ImageMosaicDatasetDTO) imageDatumDatasetDTO).setSnapshotRender(((ImageMosaicDatasetDTO) imageDatumDatasetDTO).getRender());
                        ((ImageMosaicDatasetDTO) imageDatumDatasetDTO).setRender(((ImageMosaicDatasetDTO) imageDatumDatasetDTO).getRangeRender());
                    } else {
                        //其他类型
                        imageDatumDatasetDTO = datumDatasetDTO;
                    }
                    break;
                case ProcessedImageDataset:
                    //加工影像数据集，返回拼接数据集
                    imageDatumDatasetDTO = new ImageMosaicDatasetDTO();
                    BeanUtils.copyProperties(datumDatasetDTO, imageDatumDatasetDTO);
                    ((ImageMosaicDatasetDTO) imageDatumDatasetDTO).setDatumTypeModel(datumType);
                    break;
                case ImageSampleImageDataset:
                case TileSampleImageDataset:
                    //样本影像和样本瓦片数据集
                    imageDatumDatasetDTO = new ImageGeoDatasetDTO();
                    BeanUtils.copyProperties(datumDatasetDTO, imageDatumDatasetDTO);
                    ((ImageGeoDatasetDTO) imageDatumDatasetDTO).setDatumTypeModel(datumType);
                    //返回子数据集
                    if (imgDatasetInfo.getSubDatasetIds() != null) {
                        // Each key of the image record's sub-dataset map is kept, and its id is
                        // resolved to a full dataset detail through the geo database service.
                        Map<String, DatasetDTO> subsets = new HashMap<>();
                        for (String typeKey : imgDatasetInfo.getSubDatasetIds().keySet()) {
                            subsets.put(typeKey, geoDatabaseService.getDatasetDetail(imgDatasetInfo.getSubDatasetIds().get(typeKey)));
                        }
                        ((ImageGeoDatasetDTO) imageDatumDatasetDTO).setSubsets(subsets);
                    }
                    break;
                // Unknown types return the base DTO early, so neither the datum type nor the model
                // fields are applied.
                default:
                    //其他类型
                    return datumDatasetDTO;
            }
            //设置影像类型
            imageDatumDatasetDTO.setDatumType(imageDatasetTypeEnum.getValue());
            //设置字段
            List<DatumFieldDTO> imageDatasetFields = new ArrayList<>();
            List<DatumFieldDTO> datumDatasetFields = datumDatasetDTO.getFields();
            for (ImgDatumTypeFieldDTO modelField : datumType.getFields()) {
                //main is imgFld
                DatumFieldDTO field = imageDatasetService.convertDatumFieldDTO(modelField);
                DatumFieldDTO datasetFld = ListUtil.find(datumDatasetFields, f -> f.getName().equalsIgnoreCase(modelField.getName()));
                if (datasetFld != null) {
                    field.setPhysicalName(datasetFld.getPhysicalName());
                }
                imageDatasetFields.add(field);
            }
            imageDatumDatasetDTO.setFields(imageDatasetFields);
            return imageDatumDatasetDTO;
        }
        return datumDatasetDTO;
    }

    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO) {
        // The filter is altered in place before the base query runs, so the caller's filter object
        // keeps the added f_flag clause afterwards.
        alterFilter(datasetId, queryFilterDTO);
        DataQueryResult queryResult = super.queryGeoDataset(datasetId, queryFilterDTO);

        // The deletion marker column is removed from the result fields; the name match ignores
        // case and only the first match is removed.
        ReturnField returnField = ListUtil.find(queryResult.getFields(), f -> f.getName().equalsIgnoreCase("f_flag"));
        if (returnField != null) {
            queryResult.getFields().remove(returnField);
        }

        List<ImageReturnField> fields = new ArrayList<>();
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        if (imgDataset != null) {
            ImgDatumTypeDTO datumType = (ImgDatumTypeDTO) imgDatumTypeService.getDetail(imgDataset.getDatumTypeModelId());
            // Each remaining field starts as read-only, String-typed and nullable. It takes its
            // edit flag, type and nullability from the type model only when a model field has the
            // same name ignoring case.
            queryResult.getFields().forEach(item -> {
                ImageReturnField imageReturnField = new ImageReturnField();
                imageReturnField.setName(item.getName());
                imageReturnField.setAlias(item.getAlias());

                imageReturnField.setCanEdit(false);
                imageReturnField.setFieldType(FieldType.String.getValue());
                imageReturnField.setNullable(true);

                ImgDatumTypeFieldDTO datumTypeField = ListUtil.find(datumType.getFields(), f -> f.getName().equalsIgnoreCase(item.getName()));
                if (datumTypeField != null) {
                    imageReturnField.setCanEdit(datumTypeField.getCanEdit());
                    imageReturnField.setFieldType(datumTypeField.getFieldType());
                    imageReturnField.setNullable(datumTypeField.getNullable());
                }

                fields.add(imageReturnField);
            });
            // The identity mapping copies the ImageReturnField list into the list type that
            // setFields accepts.
            queryResult.setFields(ListUtil.convertAll(fields, f -> f));
        }

        return queryResult;
    }

    @Override
    public long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilterDTO) {
        alterFilter(datasetId, queryFilterDTO);

        return super.queryDataCount(datasetId, queryFilterDTO);
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilterDTO, Integer limit) {
        alterFilter(datasetId, queryFilterDTO);

        return super.queryDataFieldUniqValues(datasetId, queryFilterDTO, limit);
    }

    @Override
    protected SimpleDatasetDTO convertSimpleDatasetDTO(DsDatum dsDatum) {
        SimpleDatasetDTO simpleDatasetDTO = super.convertSimpleDatasetDTO(dsDatum);

        ImgDataset imgDataset = imageDatasetService.getImgDataset(simpleDatasetDTO.getId());
        if (imgDataset != null) {
            ImageDatasetTypeEnum imageDatasetTypeEnum = ImageDatasetTypeEnum.getByValue(imgDataset.getImageDatasetType());
            if (imageDatasetTypeEnum != null)
                simpleDatasetDTO.setDatumType(imageDatasetTypeEnum.getValue());
        }
        return simpleDatasetDTO;
    }

    /**
     * Appends the deletion filter only when the recycle service returns at least one record for
     * this dataset. A blank condition becomes "f_flag = 0", and "year > 2020" becomes "(year >
     * 2020) and f_flag = 0". The parentheses keep an OR inside the original condition from
     * bypassing the flag. Calling this twice on the same filter appends the clause twice.
     */
    private void alterFilter(String datasetId, QueryFilterBasicDTO queryFilterDTO) {
        //非空，说明当前数据集有回收站记录，这时候查询要过滤掉已删除的数据
        List<ImgRecycle> imgRecycleList = imageRecycleService.queryByDatasetId(datasetId);
        if (imgRecycleList != null && imgRecycleList.size() > 0) {
            //如果有查询条件，那么与之进行拼接
            if (StringUtil.isEmptyOrWhiteSpace(queryFilterDTO.getCondition())) {
                queryFilterDTO.setCondition(String.format("%s = 0", "f_flag"));
            } else {
                queryFilterDTO.setCondition(String.format("(%s) and %s = 0", queryFilterDTO.getCondition(), "f_flag"));
            }
        }
    }
}
