package com.garralin.webstore.input.plugin.data;

/**
 * Stand-in for the platform's import unit: a group of data items scanned together (a folder, a
 * target dataset of a batch). The host stores it and hands it back to the plug-in.
 */
public interface IImportUnit {
    Long getId();

    void setId(Long id);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getName();

    void setName(String name);

    String getCode();

    void setCode(String code);

    String getPath();

    void setPath(String path);

    /**
     * Stores the unit (its row of tbdm_imp_task_unit, id = {@link #getId()}) so that the host can
     * rebuild it later.
     */
    void insert();
}
