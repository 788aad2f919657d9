package com.garralin.webstore.input.plugin.data;

/**
 * Stand-in for the platform's import data item (one package, one vector file). The host stores
 * it and hands it back to the plug-in's executeImport.
 */
public interface IImportData {
    Long getId();

    void setId(Long id);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getUnitId();

    void setUnitId(Long unitId);

    String getName();

    void setName(String name);

    String getPath();

    void setPath(String path);

    /**
     * Stores the item (its row of tbdm_imp_task_data, id = {@link #getId()}) so that it can be
     * rebuilt by id later.
     */
    void insert();
}
