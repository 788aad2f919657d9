package com.garralin.webstore.input.plugin.vector;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.ImportVector;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the platform's base of vector import plug-ins: the subclass scans and imports;
 * this base opens the target geodatabase, copies features/rows into it (matching fields by name,
 * case-insensitively, with default values on top), deletes rows, updates extents and records the
 * vector render service.
 */
public abstract class VectorImportPluginBase extends ImportPluginBase {
    protected FileStorageService fileStorageService = SpringContextUtil.getBean(FileStorageService.class);

    @Override
    public ExecuteResult prepareImport() {
        return new ExecuteResult();
    }

    /**
     * A fresh successful detail with zero counts for the subclass to fill.
     */
    @Override
    public ExecuteResultDetail executeImport(IImportData importData) {
        currentImportData = importData;
        return new ExecuteResultDetail();
    }

    @Override
    public IImportData getImportData(Long dataId) {
        return ImportVector.getImportData(dataId);
    }

    /**
     * The geodatabase of a data source key (a datum database opens its geodatabase), or null.
     */
    protected IFeatureWorkspace openTargetWorkspace(String dsKey) {
        try {
            DataSourceDTO geoDatabase = SpringContextUtil.getBean(DataSourceManager.class).getGeoDatabaseDetail(dsKey);
            return GeoDatabaseUtil.openGeoDatabase(geoDatabase);
        } catch (Exception e) {
            log.error("打开目标数据库失败：" + dsKey, e);
            return null;
        }
    }

    protected TransferResult inputFeatureClass(IFeatureClass srcFc, IFeatureClass targetFc, Map<String, Object> defaultValues) {
        TransferResult result = new TransferResult();
        IFeatureCursor searchCursor = null;
        IFeatureCursor insertCursor = null;
        try {
            List<String[]> fieldMap = fieldMap(srcFc, targetFc);
            ISpatialReferenceSystem from = srcFc.getSpatialReferenceSystem();
            ISpatialReferenceSystem to = targetFc.getSpatialReferenceSystem();
            boolean project = from != null && to != null && from.getSrid() != null && to.getSrid() != null
                    && from.getSrid() > 0 && to.getSrid() > 0 && !Objects.equals(from.getSrid(), to.getSrid());
            searchCursor = srcFc.searchFeature(null);
            insertCursor = targetFc.insertFeature();
            IFeature source;
            while ((source = searchCursor.nextFeature()) != null) {
                if (isStopped()) {
                    stopped(result);
                    break;
                }
                result.setTotalCount(result.getTotalCount() + 1);
                try {
                    IFeature target = targetFc.createFeature();
                    copyValues(source, target, fieldMap, targetFc.getFields(), defaultValues);
                    IGeometry geometry = source.getGeometry();
                    if (geometry != null && project) {
                        geometry = geometry.projectToCopy(from, to);
                    }
                    target.setGeometry(geometry);
                    counted(result, insertCursor.insertFeature(target), null);
                } catch (Exception e) {
                    counted(result, false, e);
                }
            }
        } catch (Exception e) {
            broken(result, e);
        } finally {
            release(searchCursor);
            release(insertCursor);
        }
        return finish(result);
    }

    protected TransferResult inputTable(ITable srcTable, ITable targetTable, Map<String, Object> defaultValues) {
        TransferResult result = new TransferResult();
        ICursor searchCursor = null;
        ICursor insertCursor = null;
        try {
            List<String[]> fieldMap = fieldMap(srcTable, targetTable);
            searchCursor = srcTable.searchRow(null);
            insertCursor = targetTable.insertRow();
            IRow source;
            while ((source = searchCursor.nextRow()) != null) {
                if (isStopped()) {
                    stopped(result);
                    break;
                }
                result.setTotalCount(result.getTotalCount() + 1);
                try {
                    IRow target = targetTable.createRow();
                    copyValues(source, target, fieldMap, targetTable.getFields(), defaultValues);
                    counted(result, insertCursor.insertRow(target), null);
                } catch (Exception e) {
                    counted(result, false, e);
                }
            }
        } catch (Exception e) {
            broken(result, e);
        } finally {
            if (searchCursor != null) {
                searchCursor.release();
            }
            if (insertCursor != null) {
                insertCursor.release();
            }
        }
        return finish(result);
    }

    /**
     * Deletes the rows the filter selects (null: all rows); returns how many.
     */
    protected long deleteRows(ITable table, IQueryFilter filter) {
        if (table instanceof IFeatureClass) {
            return ((IFeatureClass) table).deleteFeature(filter);
        }
        String where = filter == null || filter.getWhereClause() == null || filter.getWhereClause().trim().isEmpty()
                ? "" : " where " + filter.getWhereClause();
        return table.getWorkspace().excuteSql("delete from " + table.getName() + where);
    }

    protected void updateExtent(IFeatureClass targetFc, String datasetName) {
        targetFc.updateExtent();
        onImportTaskLog(datasetName + "数据范围已更新");
    }

    /**
     * Records the vector-tile service of the feature class (keeping the name of an existing one).
     */
    protected void publishVectorService(String dsKey, IFeatureClass targetFc) {
        try {
            String datasetId = DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureClass, targetFc.getName());
            DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);
            RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);
            VTileServiceCreateDTO createDTO = new VTileServiceCreateDTO();
            createDTO.setDatasetId(datasetId);
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(datasetId);
            String serviceName = render != null ? render.getServiceName() : PinyinUtil.convertToPinYin(targetFc.getName());
            if (serviceName.length() > 60) {
                serviceName = serviceName.substring(0, 60);
            }
            createDTO.setServiceName(serviceName);
            VectorRenderStyleDTO style = renderIndexService.getVectorRenderStyle(datasetId);
            createDTO.setStyleJson(style == null ? null : style.getStyleJson());
            renderIndexService.createVectorRenderIndex(createDTO);
            onImportTaskLog(targetFc.getName() + "矢量渲染索引创建成功");
        } catch (Exception e) {
            log.error(targetFc.getName() + "矢量服务发布失败", e);
            onImportTaskLog(targetFc.getName() + "矢量渲染索引创建失败，" + e.getMessage());
        }
    }

    /**
     * Pairs of [target field, source field] with the same name (not the object id or the shape).
     */
    private static List<String[]> fieldMap(ITable src, ITable target) {
        List<String[]> pairs = new ArrayList<>();
        IFields targetFields = target.getFields();
        IFields srcFields = src.getFields();
        String shape = target instanceof IFeatureClass ? ((IFeatureClass) target).getShapeFieldName() : null;
        for (int i = 0; i < targetFields.getFieldCount(); i++) {
            IField field = targetFields.getField(i);
            if (field == null || field.getFieldType() == FieldType.OID || field.getFieldType() == FieldType.Shape
                    || field.getName().equalsIgnoreCase(target.getOidFieldName()) || field.getName().equalsIgnoreCase(shape)) {
                continue;
            }
            IField srcField = srcFields.findField(field.getName());
            if (srcField != null && srcField.getFieldType() != FieldType.Shape && srcField.getFieldType() != FieldType.OID) {
                pairs.add(new String[]{field.getName(), srcField.getName()});
            }
        }
        return pairs;
    }

    private static void copyValues(IRow source, IRow target, List<String[]> fieldMap, IFields targetFields, Map<String, Object> defaultValues) {
        for (String[] pair : fieldMap) {
            target.setValue(pair[0], source.getValue(pair[1]));
        }
        if (defaultValues != null) {
            for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                if (targetFields.findFieldIndex(entry.getKey()) >= 0) {
                    target.setValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private void counted(TransferResult result, boolean inserted, Exception error) {
        if (inserted) {
            result.setSuccessCount(result.getSuccessCount() + 1);
            return;
        }
        result.setFailCount(result.getFailCount() + 1);
        String message = error == null ? "写入失败" : error.getMessage();
        if (result.getErrorMessage() == null) {
            result.setErrorMessage(message);
        }
        log.warn("第{}条数据入库失败：{}", result.getTotalCount(), message);
    }

    private static void stopped(TransferResult result) {
        result.setSuccess(false);
        result.setErrorMessage("入库任务已终止");
    }

    private void broken(TransferResult result, Exception e) {
        log.error("数据转换失败", e);
        result.setSuccess(false);
        result.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static TransferResult finish(TransferResult result) {
        if (result.getFailCount() > 0) {
            result.setSuccess(false);
            result.setErrorMessage(String.format("%d条数据入库失败：%s", result.getFailCount(), result.getErrorMessage()));
        }
        return result;
    }

    private static void release(IFeatureCursor cursor) {
        if (cursor != null) {
            cursor.release();
        }
    }
}
