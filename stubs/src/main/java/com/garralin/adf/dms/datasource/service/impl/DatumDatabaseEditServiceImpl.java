package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseEditService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.QueryFilter;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's editing of datum dataset records: one feature of the dataset's
 * feature class (or mosaic catalogue), found by objectid, is updated or deleted.
 */
@Service
public class DatumDatabaseEditServiceImpl implements DatumDatabaseEditService {
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private DataSourceManager dataSourceManager;

    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO) {
        return withFeatureClass(geoDataEditDTO.getDatasetId(), featureClass -> {
            IFeatureCursor cursor = featureClass.updateFeature(byObjectId(geoDataEditDTO.getObjectId()));
            try {
                IFeature feature = cursor.nextFeature();
                if (feature == null) {
                    return false;
                }
                for (Map.Entry<String, Object> entry : geoDataEditDTO.getData().entrySet()) {
                    feature.setValue(entry.getKey(), entry.getValue());
                }
                cursor.updateFeature(feature);
                return true;
            } finally {
                cursor.release();
            }
        });
    }

    @Override
    public boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex) {
        return withFeatureClass(datasetId, featureClass -> featureClass.deleteFeature(byObjectId(objectId)) > 0);
    }

    private static QueryFilter byObjectId(Object objectId) {
        QueryFilter filter = new QueryFilter();
        filter.setWhereClause("objectid = " + Long.parseLong(objectId.toString()));
        return filter;
    }

    private boolean withFeatureClass(String datasetId, java.util.function.Function<IFeatureClass, Boolean> action) {
        DatumDatasetDTO datum = datumDatabaseService.getDatasetDetail(datasetId);
        Assert.notNull(datum, "数据集不存在：" + datasetId);
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datum.getGeoDatasetId());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey()));
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            IGeoDataset dataset = workspace.openGeoDataset(nameInfo.getShortName());
            IFeatureClass featureClass = dataset instanceof IMosaicDataset ? ((IMosaicDataset) dataset).getCatalog()
                    : dataset instanceof IFeatureClass ? (IFeatureClass) dataset : null;
            Assert.notNull(featureClass, "数据集不存在：" + datasetId);
            return action.apply(featureClass);
        } finally {
            workspace.close();
        }
    }
}
