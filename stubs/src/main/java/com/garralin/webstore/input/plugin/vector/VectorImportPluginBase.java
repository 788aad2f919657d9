package com.garralin.webstore.input.plugin.vector;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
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
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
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
        VectorDataTransfer transfer = new VectorDataTransfer();
        transfer.setDefaultValues(defaultValues);
        transfer.setCancelCallback(this::isStopped);
        transfer.setErrorCallback(log::warn);
        return transfer.copyFeature(srcFc, targetFc, null);
    }

    protected TransferResult inputTable(ITable srcTable, ITable targetTable, Map<String, Object> defaultValues) {
        TransferResult result = new TransferResult();
        ICursor searchCursor = null;
        ICursor insertCursor = null;
        try {
            List<String[]> fieldMap = VectorDataTransfer.fieldPairs(srcTable, targetTable, null);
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
                    VectorDataTransfer.copyValues(source, target, fieldMap, targetTable.getFields(), defaultValues);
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
}
