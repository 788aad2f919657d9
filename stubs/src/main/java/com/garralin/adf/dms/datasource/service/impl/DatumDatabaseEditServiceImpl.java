package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.service.DatumDatabaseEditService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's editing of datum dataset records: the records are features of the
 * datum dataset's geo dataset, edited through the geodatabase edit service.
 */
@Service
public class DatumDatabaseEditServiceImpl implements DatumDatabaseEditService {
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private GeoDatabaseEditServiceImpl geoDatabaseEditService;

    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO) {
        GeoDataEditDTO editDTO = new GeoDataEditDTO();
        editDTO.setDatasetId(getGeoDatasetId(geoDataEditDTO.getDatasetId()));
        editDTO.setObjectId(geoDataEditDTO.getObjectId());
        editDTO.setData(geoDataEditDTO.getData());
        return geoDatabaseEditService.updateData(editDTO);
    }

    @Override
    public boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex) {
        return geoDatabaseEditService.deleteData(getGeoDatasetId(datasetId), objectId);
    }

    @Override
    public long batchUpdateDataByFilter(DataBatchUpdateDTO dataBatchUpdateDTO) {
        Assert.notNull(dataBatchUpdateDTO.getUpdateField(), "更新字段不能为空！");
        Assert.notNull(dataBatchUpdateDTO.getUpdateValueScript(), "更新语句不能为空！");
        DataBatchUpdateDTO check = new DataBatchUpdateDTO();
        check.setCondition(dataBatchUpdateDTO.getCondition());
        check.setFields(dataBatchUpdateDTO.getUpdateValueScript());
        GeoTableQueryCheckUtil.checkTableSingleQuery(null, check);
        return geoDatabaseEditService.withFeatureClass(getGeoDatasetId(dataBatchUpdateDTO.getDatasetId()), featureClass -> {
            SpatialQueryFilter filter = SpatailQueryUtil.buildFilter(dataBatchUpdateDTO, featureClass);
            filter.setSubFields(String.format("%s,(%s) as value", featureClass.getOidFieldName(), dataBatchUpdateDTO.getUpdateValueScript()));
            Map<Object, Object> values = new HashMap<>();
            IFeatureCursor cursor = featureClass.searchFeature(filter);
            try {
                IFeature feature;
                while ((feature = cursor.nextFeature()) != null) {
                    values.put(feature.getObjectId(), feature.getValue("value"));
                }
            } finally {
                cursor.release();
            }
            for (Map.Entry<Object, Object> value : values.entrySet()) {
                IFeatureCursor updateCursor = featureClass.updateFeature(GeoDatabaseEditServiceImpl.byObjectId(value.getKey()));
                try {
                    IFeature feature = updateCursor.nextFeature();
                    feature.setValue(dataBatchUpdateDTO.getUpdateField(), value.getValue());
                    updateCursor.updateFeature(feature);
                } finally {
                    updateCursor.release();
                }
            }
            return (long) values.size();
        });
    }

    @Override
    public long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO) {
        GeoTableQueryCheckUtil.checkTableSingleQuery(null, dataBatchDeleteDTO);
        return geoDatabaseEditService.withFeatureClass(getGeoDatasetId(dataBatchDeleteDTO.getDatasetId()),
                featureClass -> featureClass.deleteFeature(SpatailQueryUtil.buildFilter(dataBatchDeleteDTO, featureClass)));
    }

    private String getGeoDatasetId(String datasetId) {
        DatumDatasetDTO datum = datumDatabaseService.getDatasetDetail(datasetId);
        Assert.notNull(datum, "数据集不存在：" + datasetId);
        return datum.getGeoDatasetId();
    }
}
