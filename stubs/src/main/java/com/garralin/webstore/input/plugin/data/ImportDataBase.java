package com.garralin.webstore.input.plugin.data;

import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.webstore.input.dao.ImpTaskDataDao;

import java.util.Map;

/**
 * Stand-in for the platform's common part of import data items: ids, name, path, target dataset
 * name; stored in tbdm_imp_task_data with the item's kind so that the right class comes back.
 */
public abstract class ImportDataBase implements IImportData {
    private Long id;
    private Long taskId;
    private Long unitId;
    private String name;
    private String path;
    private String datasetName;

    /**
     * The kind stored in tbdm_imp_task_data.data_type.
     */
    protected abstract String getDataType();

    /**
     * Extra content stored in tbdm_imp_task_data.file_data.
     */
    protected String getStoredContent() {
        return null;
    }

    protected void setStoredContent(String content) {
    }

    @Override
    public void insert() {
        this.id = SpringContextUtil.getBean(ImpTaskDataDao.class)
                .saveImportData(id, taskId, unitId, getDataType(), name, path, datasetName, getStoredContent());
    }

    /**
     * A stored item of any kind by id ({@link ImportDatum} or {@link ImportVector}), or null.
     */
    public static ImportDataBase load(Long id) {
        if (id == null) {
            return null;
        }
        Map<String, Object> row = SpringContextUtil.getBean(ImpTaskDataDao.class).selectImportData(id);
        if (row == null) {
            return null;
        }
        ImportDataBase data = ImportVector.DATA_TYPE.equals(row.get("data_type")) ? new ImportVector() : new ImportDatum();
        data.setId(id);
        data.setTaskId(toLong(row.get("task_id")));
        data.setUnitId(toLong(row.get("task_unit_id")));
        data.setName((String) row.get("data_name"));
        data.setPath((String) row.get("data_path"));
        data.setDatasetName((String) row.get("dataset_name"));
        data.setStoredContent((String) row.get("file_data"));
        return data;
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Long getUnitId() {
        return unitId;
    }

    @Override
    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
}
