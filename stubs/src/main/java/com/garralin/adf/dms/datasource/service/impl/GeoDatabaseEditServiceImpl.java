package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseEditService;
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
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's feature editing: one feature of a feature class (or of a mosaic
 * catalogue), found by objectid.
 */
@Service
public class GeoDatabaseEditServiceImpl implements GeoDatabaseEditService {
    @Resource
    private DataSourceManager dataSourceManager;

    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO) {
        return withFeatureClass(geoDataEditDTO.getDatasetId(), featureClass -> {
            IFeatureCursor cursor = featureClass.updateFeature(byObjectId(geoDataEditDTO.getObjectId()));
            try {
                IFeature feature = cursor.nextFeature();
                Assert.notNull(feature, "数据不存在：" + geoDataEditDTO.getObjectId());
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
    public boolean deleteData(String datasetId, String objectId) {
        return withFeatureClass(datasetId, featureClass -> featureClass.deleteFeature(byObjectId(objectId)) > 0);
    }

    /**
     * The filter of one objectid (a number).
     */
    static QueryFilter byObjectId(Object objectId) {
        QueryFilter filter = new QueryFilter();
        filter.setWhereClause("objectid = " + Long.parseLong(String.valueOf(objectId)));
        return filter;
    }

    /**
     * Opens the feature class of a geo dataset id (a mosaic dataset's catalogue) for the action.
     */
    <T> T withFeatureClass(String geoDatasetId, Function<IFeatureClass, T> action) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey()));
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            IGeoDataset dataset = workspace.openGeoDataset(nameInfo.getShortName());
            IFeatureClass featureClass = dataset instanceof IMosaicDataset ? ((IMosaicDataset) dataset).getCatalog()
                    : dataset instanceof IFeatureClass ? (IFeatureClass) dataset : null;
            Assert.notNull(featureClass, "数据集不存在：" + geoDatasetId);
            return action.apply(featureClass);
        } finally {
            workspace.close();
        }
    }
}
