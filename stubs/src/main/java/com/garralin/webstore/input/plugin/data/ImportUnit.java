package com.garralin.webstore.input.plugin.data;

import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;

/**
 * Stand-in for the platform's import unit; kept in tbdm_imp_task_unit (name, code, path) beside
 * the host's status and progress.
 */
public class ImportUnit implements IImportUnit {
    private Long id;
    private Long taskId;
    private String name;
    private String code;
    private String path;

    @Override
    public void insert() {
        Long newId = SpringContextUtil.getBean(ImpTaskDataUnitDao.class).saveUnitInfo(id, taskId, name, code, path);
        this.id = newId;
    }

    /**
     * A stored unit by its id, or null when unknown.
     */
    public static ImportUnit getImportUnit(Long id) {
        if (id == null) {
            return null;
        }
        ImpTaskDataUnit row = SpringContextUtil.getBean(ImpTaskDataUnitDao.class).selectByPrimaryKey(id);
        return row == null ? null : fromRow(row);
    }

    public static ImportUnit fromRow(ImpTaskDataUnit row) {
        ImportUnit unit = new ImportUnit();
        unit.setId(row.getId());
        unit.setTaskId(row.getTaskId());
        unit.setName(row.getUnitName());
        unit.setCode(row.getUnitCode());
        unit.setPath(row.getUnitPath());
        return unit;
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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }
}
