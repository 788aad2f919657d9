package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's mosaic dataset service, on the geodatabase stand-in (the no-data
 * value is kept in its mosaic registry gwmd_mosaic).
 */
@Service
public class MosaicDatasetServiceImpl implements MosaicDatasetService {
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public void updateMosaicDataset(MosaicDatasetEditDTO editDTO) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(editDTO.getId());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey()));
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            IMosaicDataset mosaic = workspace.openMosaicDataset(nameInfo.getShortName());
            Assert.notNull(mosaic, "镶嵌数据集不存在：" + editDTO.getId());
            if (editDTO.getFields() != null && editDTO.getFields().getAddFields() != null) {
                for (FieldDTO field : editDTO.getFields().getAddFields()) {
                    mosaic.getCatalog().addField(new Field(field.getName(), field.getAliasName(), FieldType.getByValue(field.getFieldType()),
                            field.getLength() == null ? 0 : field.getLength(), 0, !Boolean.FALSE.equals(field.getNullable()), field.getDefaultValue()));
                }
            }
            if (editDTO.getInvalidValue() != null) {
                jdbcTemplate.update("update gwmd_mosaic set invalid_value = ? where name = ?", editDTO.getInvalidValue(), mosaic.getName());
            }
        } finally {
            workspace.close();
        }
    }
}
