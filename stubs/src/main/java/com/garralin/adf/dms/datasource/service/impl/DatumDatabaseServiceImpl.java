package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoMosaicDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's datum database service. Datum datasets are rows of tbdm_datum; a
 * detail is read through getDatasetDetail(dataSource, name) and each list item through
 * convertSimpleDatasetDTO, the hooks that a project overrides.
 */
@Service
public class DatumDatabaseServiceImpl implements DatumDatabaseService {
    private static final String COLUMNS = "id, ds_key, name, alias_name, description, datum_type, geo_dataset_id, create_time";

    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Override
    public List<DatumDatabaseDTO> listDatumDatabase(String keyword, String geoDatabaseKey) {
        List<DatumDatabaseDTO> databases = new ArrayList<>();
        for (String key : jdbcTemplate.queryForList("select key from tbdm_datasource where data_store_type = 'DatumDatabase' order by key", String.class)) {
            DatumDatabaseDTO database = (DatumDatabaseDTO) dataSourceManager.getDataSourceDetail(key);
            if ((StringUtil.isEmpty(keyword) || contains(database.getName(), keyword))
                    && (geoDatabaseKey == null || geoDatabaseKey.equals(database.getGeoDatabase().getKey()))) {
                databases.add(database);
            }
        }
        return databases;
    }

    @Override
    public DatumDatasetDTO getDatasetDetail(String datasetId) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSource = dataSourceManager.getDataSourceDetail(nameInfo.getDsKey());
        return dataSource == null ? null : getDatasetDetail(dataSource, nameInfo.getShortName());
    }

    @Override
    public DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSource, String name) {
        List<DsDatum> datums = jdbcTemplate.query("select " + COLUMNS + " from tbdm_datum where ds_key = ? and lower(name) = lower(?)",
                new BeanPropertyRowMapper<>(DsDatum.class), dataSource.getKey(), name);
        if (datums.isEmpty()) {
            return null;
        }
        DsDatum datum = datums.get(0);
        boolean mosaic = datum.getDatumType() == DatumDatasetTypeEnum.GeoMosaicDatumDataset.getValue();
        DatumDatasetDTO dto = mosaic ? new GeoMosaicDatumDatasetDTO() : new GeoDatumDatasetDTO();
        dto.setId(datum.getId());
        dto.setName(datum.getName());
        dto.setAliasName(StringUtil.isEmpty(datum.getAliasName()) ? datum.getName() : datum.getAliasName());
        dto.setDesc(datum.getDescription());
        dto.setDsKey(datum.getDsKey());
        dto.setDatasetType(DatasetTypeEnum.DatumDataset.getValue());
        dto.setDatumType(datum.getDatumType());
        dto.setGeoDatasetId(datum.getGeoDatasetId());
        dto.setDataSource(dataSource);
        DatasetDTO geoDataset = geoDatabaseService.getDatasetDetail(datum.getGeoDatasetId());
        if (geoDataset != null) {
            dto.setSrid(geoDataset.getSrid());
            dto.setFeatureType(geoDataset.getFeatureType());
        }
        dto.setRender(dataSourceManager.getDatasetRender(datum.getGeoDatasetId()));
        if (mosaic) {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datum.getGeoDatasetId());
            ((GeoMosaicDatumDatasetDTO) dto).setRangeRender(dataSourceManager.getDatasetRender(DatasetUtil.getDatasetId(nameInfo.getDsKey(),
                    DatasetTypeEnum.FeatureClass, String.format("GWMD_%s_CAT", nameInfo.getShortName()))));
        }
        dto.setFields(readFields(datum.getGeoDatasetId()));
        return dto;
    }

    @Override
    public DatasetPageList listDatumDataset(String dsKey, List<Integer> datumTypes, String keyword, Integer pageIndex, Integer rows) {
        List<DsDatum> datums = jdbcTemplate.query("select " + COLUMNS + " from tbdm_datum where ds_key = ? order by create_time, name",
                new BeanPropertyRowMapper<>(DsDatum.class), dsKey);
        Map<Integer, Integer> typeCounts = new TreeMap<>();
        List<SimpleDatasetDTO> matched = new ArrayList<>();
        for (DsDatum datum : datums) {
            if (StringUtil.isNotEmpty(keyword) && !contains(datum.getName(), keyword) && !contains(datum.getAliasName(), keyword)) {
                continue;
            }
            SimpleDatasetDTO simple = convertSimpleDatasetDTO(datum);
            typeCounts.merge(simple.getDatumType(), 1, Integer::sum);
            if (datumTypes == null || datumTypes.isEmpty() || datumTypes.contains(simple.getDatumType())) {
                matched.add(simple);
            }
        }
        List<SimpleDatasetDTO> page = matched;
        if (rows != null && rows > 0) {
            int from = Math.min(matched.size(), (pageIndex == null ? 0 : Math.max(0, pageIndex)) * rows);
            page = matched.subList(from, Math.min(matched.size(), from + rows));
        }
        return new DatasetPageList(new ArrayList<>(page), (long) matched.size(), typeCounts);
    }

    @Override
    public String createDatumDataset(String dsKey, String name, String aliasName, String desc, DatumDatasetTypeEnum type, String geoDatasetId) {
        String id = DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.DatumDataset, name);
        Integer same = jdbcTemplate.queryForObject("select count(*) from tbdm_datum where id = ?", Integer.class, id);
        Assert.isTrue(same == null || same == 0, "数据集已存在：" + name);
        jdbcTemplate.update("insert into tbdm_datum (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)",
                id, dsKey, name, aliasName, desc, type.getValue(), geoDatasetId, new Date());
        return id;
    }

    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filter) {
        DataQueryResult result = geoDatabaseService.queryGeoDataset(getGeoDatasetId(datasetId), filter);
        if (result != null) {
            result.setId(datasetId);
        }
        return result;
    }

    @Override
    public long queryDataCount(String datasetId, QueryFilterBasicDTO filter) {
        return geoDatabaseService.queryDataCount(getGeoDatasetId(datasetId), filter);
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO filter, Integer limit) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(getGeoDatasetId(datasetId));
        return geoDatabaseService.queryDataFieldUniqValues(nameInfo.getDsKey(), nameInfo.getShortName(), filter, limit == null ? 0 : limit);
    }

    /**
     * The list item of a datum dataset.
     */
    protected SimpleDatasetDTO convertSimpleDatasetDTO(DsDatum dsDatum) {
        SimpleDatasetDTO simple = new SimpleDatasetDTO();
        simple.setId(dsDatum.getId());
        simple.setName(dsDatum.getName());
        simple.setAliasName(StringUtil.isEmpty(dsDatum.getAliasName()) ? dsDatum.getName() : dsDatum.getAliasName());
        simple.setDesc(dsDatum.getDescription());
        simple.setDatasetType(DatasetTypeEnum.DatumDataset.getValue());
        simple.setDatumType(dsDatum.getDatumType());
        return simple;
    }

    private String getGeoDatasetId(String datasetId) {
        DatumDatasetDTO datum = getDatasetDetail(datasetId);
        Assert.notNull(datum, "数据集不存在：" + datasetId);
        return datum.getGeoDatasetId();
    }

    /**
     * The fields of the geo dataset (a mosaic dataset's are those of its catalogue).
     */
    private List<DatumFieldDTO> readFields(String geoDatasetId) {
        List<DatumFieldDTO> fields = new ArrayList<>();
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey()));
        if (workspace == null) {
            return fields;
        }
        try {
            IGeoDataset dataset = workspace.openGeoDataset(nameInfo.getShortName());
            if (dataset == null) {
                return fields;
            }
            IFields geoFields = dataset instanceof IMosaicDataset ? ((IMosaicDataset) dataset).getCatalog().getFields() : ((ITable) dataset).getFields();
            for (int i = 0; i < geoFields.getFieldCount(); i++) {
                IField geoField = geoFields.getField(i);
                if (geoField.getFieldType() == FieldType.Shape) {
                    continue;
                }
                DatumFieldDTO field = new DatumFieldDTO();
                field.setName(geoField.getName());
                field.setAliasName(geoField.getAliasName());
                field.setFieldType(geoField.getFieldType().getValue());
                field.setLength(geoField.getLength());
                field.setNullable(geoField.isNullable());
                field.setPhysicalName(geoField.getName());
                fields.add(field);
            }
        } finally {
            workspace.close();
        }
        return fields;
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }
}
