package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's feature-class service: creates the table with objectid, the
 * attribute fields and the geometry column shape (type from featureType, SRID srid) in the
 * geodatabase dsKey.
 */
@Service
public class FeatureClassServiceImpl implements FeatureClassService {
    @Resource
    private DataSourceManager dataSourceManager;

    @Override
    public String createFeatureClass(FeatureClassCreateDTO createDTO) {
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(createDTO.getDsKey()));
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            FeatureType featureType = FeatureType.getByValue(createDTO.getFeatureType());
            IFields fields = new Fields();
            fields.addField(FieldUtil.buildObjectIdField("objectid", "objectid"));
            if (createDTO.getFields() != null) {
                for (FieldDTO field : createDTO.getFields()) {
                    fields.addField(new Field(field.getName(), field.getAliasName(), FieldType.getByValue(field.getFieldType()),
                            field.getLength() == null ? 0 : field.getLength(), 0, !Boolean.FALSE.equals(field.getNullable()), field.getDefaultValue()));
                }
            }
            GeometryType geometryType = featureType == FeatureType.Unknown ? GeometryType.Unknown : GeometryType.valueOf(featureType.name());
            fields.addField(FieldUtil.buildShapeField("shape", "shape", geometryType, createDTO.getSrid()));
            IFeatureClass featureClass = workspace.createFeatureClass(createDTO.getName(), fields, featureType, "shape", null);
            return featureClass.getName();
        } finally {
            workspace.close();
        }
    }
}
