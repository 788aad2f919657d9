package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.geodb.pg.PgRow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's geodatabase service, on the geodatabase stand-in: a query filter's
 * condition, fields and order are SQL passed through; its geometries (WKT) filter by the relation;
 * pageIndex counts from 0. A mosaic dataset is queried through its catalogue.
 */
@Service
public class GeoDatabaseServiceImpl implements GeoDatabaseService {
    protected final DataSource dataSource;
    protected final ApplicationEventPublisher applicationEventPublisher;

    @Resource
    private DataSourceManager dataSourceManager;

    public GeoDatabaseServiceImpl(DataSource dataSource, ApplicationEventPublisher applicationEventPublisher) {
        this.dataSource = dataSource;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public DataSourceDTO getDatabaseDetail(String dsKey) {
        return dataSourceManager.getGeoDatabaseDetail(dsKey);
    }

    @Override
    public IFeatureWorkspace openGeoWorkspace(String dsKey) {
        return GeoDatabaseUtil.openGeoDatabase(getDatabaseDetail(dsKey));
    }

    @Override
    public DatasetDTO getDatasetDetail(String datasetId) {
        return withDataset(datasetId, dataset -> {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
            DatasetDTO dto = new DatasetDTO();
            dto.setId(datasetId);
            dto.setName(dataset.getName());
            dto.setAliasName(dataset.getName());
            dto.setDsKey(nameInfo.getDsKey());
            dto.setDatasetType(nameInfo.getType());
            if (dataset instanceof IFeatureClass) {
                dto.setFeatureType(((IFeatureClass) dataset).getFeatureType().getValue());
                dto.setSrid(((IFeatureClass) dataset).getSpatialReferenceSystem() == null ? null : ((IFeatureClass) dataset).getSpatialReferenceSystem().getSrid());
            } else if (dataset instanceof IMosaicDataset && ((IMosaicDataset) dataset).getSpatialReferenceSystem() != null) {
                dto.setSrid(((IMosaicDataset) dataset).getSpatialReferenceSystem().getSrid());
            }
            dto.setRender(dataSourceManager.getDatasetRender(datasetId));
            return dto;
        });
    }

    @Override
    public DatasetDTO getDatasetDetail(DataSourceDTO database, DatasetTypeEnum type, String tableName) {
        return getDatasetDetail(DatasetUtil.getDatasetId(database.getKey(), type, tableName));
    }

    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filter) {
        DataQueryResult result = withDataset(datasetId, dataset -> query(table(dataset), filter));
        if (result != null) {
            result.setId(datasetId);
        }
        return result;
    }

    @Override
    public DataQueryResult queryGeoDataset(String dsKey, String tableName, QueryFilterDTO filter) {
        return queryGeoDataset(getDatasetId(dsKey, tableName), filter);
    }

    /**
     * In the stand-in a feature class's alias is its table name, so both kinds of match test the
     * name (case-insensitive, as PostGIS lists it in geometry_columns).
     */
    @Override
    public PageList<FeatureClassDTO> listAllFeatureClass(String dsKey, String catalog, Integer featureType, String tags,
                                                         boolean byName, String keyword, int pageIndex, int rows) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        String like = "%" + (keyword == null ? "" : keyword.toLowerCase()) + "%";
        Long total = jdbcTemplate.queryForObject("select count(*) from geometry_columns where f_table_schema = 'public' "
                + "and lower(f_table_name) like ?", Long.class, like);
        List<String> names = jdbcTemplate.queryForList("select f_table_name from geometry_columns where f_table_schema = 'public' "
                + "and lower(f_table_name) like ? order by f_table_name limit ? offset ?", String.class, like, rows, pageIndex * rows);
        List<FeatureClassDTO> list = new ArrayList<>();
        for (String name : names) {
            FeatureClassDTO dto = new FeatureClassDTO();
            dto.setId(DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureClass, name));
            dto.setName(name);
            dto.setAliasName(name);
            dto.setDsKey(dsKey);
            dto.setDatasetType(DatasetTypeEnum.FeatureClass.getValue());
            list.add(dto);
        }
        return new PageList<>(list, total);
    }

    @Override
    public long queryDataCount(String datasetId, QueryFilterBasicDTO filter) {
        Long count = withDataset(datasetId, dataset -> count(table(dataset), buildFilter(filter)));
        return count == null ? 0 : count;
    }

    @Override
    public DataQueryResult queryByObjectId(String datasetId, String objectId, String fields, boolean returnGeometry) {
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setCondition("objectid = " + Long.parseLong(objectId));
        filter.setFields(fields);
        filter.setReturnGeometry(returnGeometry);
        return queryGeoDataset(datasetId, filter);
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String dsKey, String datasetName, QueryFilterBasicDTO filter, int limit) {
        List<Object> values = withDataset(getDatasetId(dsKey, datasetName), dataset -> {
            SpatialQueryFilter queryFilter = buildFilter(filter);
            queryFilter.setSubFields("distinct " + filter.getFields());
            queryFilter.setPostfixClause(limit > 0 ? "limit " + limit : null);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> row : rows(table(dataset), queryFilter)) {
                list.add(row.values().iterator().next());
            }
            return list;
        });
        return values == null ? new ArrayList<>() : values;
    }

    @Override
    public List<StatQueryResultDTO> queryDataStatistics(String dsKey, String datasetName, StatQueryFilterDTO statFilter) {
        List<StatQueryResultDTO> stats = withDataset(getDatasetId(dsKey, datasetName), dataset -> {
            QueryFilterBasicDTO basic = new QueryFilterBasicDTO();
            basic.setCondition(statFilter.getCondition());
            SpatialQueryFilter queryFilter = buildFilter(basic);
            boolean grouped = StringUtil.isNotEmpty(statFilter.getGroupField());
            queryFilter.setSubFields((grouped ? statFilter.getGroupField() : "null") + " as value, count(*) as count");
            queryFilter.setPostfixClause(grouped ? "group by " + statFilter.getGroupField() + " order by 1" : null);
            List<StatQueryResultDTO> list = new ArrayList<>();
            for (Map<String, Object> row : rows(table(dataset), queryFilter)) {
                list.add(new StatQueryResultDTO(row.get("value"), ((Number) row.get("count")).longValue()));
            }
            return list;
        });
        return stats == null ? new ArrayList<>() : stats;
    }

    /**
     * Queries a table or feature class with the filter.
     */
    protected DataQueryResult query(ITable table, QueryFilterDTO filterDTO) {
        SpatialQueryFilter filter = buildFilter(filterDTO);
        DataQueryResult result = new DataQueryResult();
        result.setName(table.getName());
        result.setAliasName(table.getName());
        if (Boolean.TRUE.equals(filterDTO.getReturnCount())) {
            result.setTotal(count(table, filter));
        }
        String shape = table instanceof IFeatureClass ? ((IFeatureClass) table).getShapeFieldName() : null;
        boolean withGeometry = Boolean.TRUE.equals(filterDTO.getReturnGeometry()) && shape != null;
        String oid = table.getFields().findField(table.getOidFieldName()) == null ? null : table.getOidFieldName();
        boolean hideOid = false;
        if (StringUtil.isNotEmpty(filterDTO.getFields())) {
            //the object id is always read, and shown only when it is asked for
            hideOid = oid != null && !filterDTO.getFields().toLowerCase().matches("(.*[^a-z0-9_])?" + oid + "([^a-z0-9_].*)?");
            filter.setSubFields((hideOid ? oid + "," : "") + filterDTO.getFields() + (withGeometry ? "," + shape : ""));
        }
        StringBuilder postfix = new StringBuilder();
        if (StringUtil.isNotEmpty(filterDTO.getOrderBy())) {
            postfix.append("order by ").append(filterDTO.getOrderBy());
        }
        if (filterDTO.getRows() != null && filterDTO.getRows() > 0) {
            int pageIndex = filterDTO.getPageIndex() == null ? 0 : Math.max(0, filterDTO.getPageIndex());
            postfix.append(" limit ").append(filterDTO.getRows()).append(" offset ").append((long) pageIndex * filterDTO.getRows());
        }
        filter.setPostfixClause(postfix.toString());

        Set<String> names = new LinkedHashSet<>();
        ICursor cursor = table.searchRow(filter);
        try {
            IRow row;
            while ((row = cursor.nextRow()) != null) {
                FeatureResult feature = new FeatureResult();
                feature.setObjectId(row.getObjectId());
                for (Map.Entry<String, Object> value : ((PgRow) row).values().entrySet()) {
                    if (shape != null && value.getKey().equalsIgnoreCase(shape) || hideOid && value.getKey().equalsIgnoreCase(oid)) {
                        continue;
                    }
                    names.add(value.getKey());
                    feature.getAttributes().put(value.getKey(), value.getValue());
                }
                if (withGeometry && row instanceof IFeature && ((IFeature) row).getGeometry() != null) {
                    feature.setGeometry(((IFeature) row).getGeometry().toWkt());
                }
                result.getData().add(feature);
            }
        } finally {
            cursor.release();
        }
        if (names.isEmpty() && StringUtil.isEmpty(filterDTO.getFields())) {
            for (int i = 0; i < table.getFields().getFieldCount(); i++) {
                String name = table.getFields().getField(i).getName();
                if (shape == null || !name.equalsIgnoreCase(shape)) {
                    names.add(name);
                }
            }
        }
        for (String name : names) {
            IField field = table.getFields().findField(name);
            result.getFields().add(new ReturnField(name, field == null ? name : field.getAliasName(), field == null ? null : field.getFieldType().getValue()));
        }
        return result;
    }

    private SpatialQueryFilter buildFilter(QueryFilterBasicDTO filterDTO) {
        SpatialQueryFilter filter = new SpatialQueryFilter();
        filter.setWhereClause(filterDTO == null ? null : filterDTO.getCondition());
        if (filterDTO instanceof QueryFilterDTO) {
            QueryFilterDTO dto = (QueryFilterDTO) filterDTO;
            List<String> wkts = new ArrayList<>();
            if (StringUtil.isNotEmpty(dto.getGeometry())) {
                wkts.add(dto.getGeometry());
            }
            if (dto.getGeometryList() != null) {
                wkts.addAll(dto.getGeometryList());
            }
            IGeometry geometry = null;
            for (String wkt : wkts) {
                IGeometry item = GeometryFunc.createGeometry(wkt);
                if (item == null) {
                    throw new IllegalArgumentException("几何对象格式错误：" + wkt);
                }
                geometry = geometry == null ? item : geometry.union(item);
            }
            if (geometry != null) {
                filter.setGeometry(geometry);
                filter.setSpatialRel(dto.getRelation() == null ? SpatialRelationType.Intersects : dto.getRelation());
            }
        }
        return filter;
    }

    private long count(ITable table, SpatialQueryFilter filter) {
        if (table instanceof IFeatureClass) {
            return ((IFeatureClass) table).featureCount(filter);
        }
        SpatialQueryFilter countFilter = new SpatialQueryFilter();
        countFilter.setWhereClause(filter.getWhereClause());
        countFilter.setSubFields("count(*) as total");
        return ((Number) rows(table, countFilter).get(0).get("total")).longValue();
    }

    private List<Map<String, Object>> rows(ITable table, SpatialQueryFilter filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        ICursor cursor = table.searchRow(filter);
        try {
            IRow row;
            while ((row = cursor.nextRow()) != null) {
                rows.add(((PgRow) row).values());
            }
        } finally {
            cursor.release();
        }
        return rows;
    }

    private static ITable table(IGeoDataset dataset) {
        return dataset instanceof IMosaicDataset ? ((IMosaicDataset) dataset).getCatalog() : (ITable) dataset;
    }

    private String getDatasetId(String dsKey, String tableName) {
        IFeatureWorkspace workspace = openGeoWorkspace(dsKey);
        if (workspace == null) {
            throw new IllegalArgumentException("数据源不存在：" + dsKey);
        }
        try {
            IGeoDataset dataset = workspace.openGeoDataset(tableName);
            DatasetTypeEnum type = dataset == null || dataset.getType() == GeoDatasetType.Table ? DatasetTypeEnum.Table
                    : dataset.getType() == GeoDatasetType.FeatureClass ? DatasetTypeEnum.FeatureClass : DatasetTypeEnum.MosaicDataset;
            return DatasetUtil.getDatasetId(dsKey, type, tableName);
        } finally {
            workspace.close();
        }
    }

    /**
     * Opens the dataset of the id and applies the function; null when the dataset is missing.
     */
    private <T> T withDataset(String datasetId, Function<IGeoDataset, T> function) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        IFeatureWorkspace workspace = openGeoWorkspace(nameInfo.getDsKey());
        if (workspace == null) {
            return null;
        }
        try {
            IGeoDataset dataset;
            switch (DatasetTypeEnum.getByValue(nameInfo.getType())) {
                case FeatureClass:
                    dataset = workspace.openFeatureClass(nameInfo.getShortName());
                    break;
                case MosaicDataset:
                    dataset = workspace.openMosaicDataset(nameInfo.getShortName());
                    break;
                default:
                    dataset = workspace.openGeoDataset(nameInfo.getShortName());
            }
            return dataset == null ? null : function.apply(dataset);
        } finally {
            workspace.close();
        }
    }
}
