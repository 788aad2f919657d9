package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's DAO of task units (tbdm_imp_task_unit).
 */
@Repository
@DependsOn("platformTables")
public class ImpTaskDataUnitDao {
    private static final String COLUMNS = "id, task_id, unit_name, unit_code, unit_path, status, prog_total, prog_success, prog_fail, log";
    private static final BeanPropertyRowMapper<ImpTaskDataUnit> MAPPER = new BeanPropertyRowMapper<>(ImpTaskDataUnit.class);

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Stores a unit row and fills its generated id.
     */
    public Long insert(ImpTaskDataUnit unit) {
        Long id = jdbcTemplate.queryForObject("insert into tbdm_imp_task_unit (task_id, unit_name, unit_code, unit_path, status, "
                        + "prog_total, prog_success, prog_fail) values (?, ?, ?, ?, ?, ?, ?, ?) returning id",
                Long.class, unit.getTaskId(), unit.getUnitName(), unit.getUnitCode(), unit.getUnitPath(),
                unit.getStatus() == null ? TaskStatusEnum.Ready.getValue() : unit.getStatus(),
                unit.getProgTotal(), unit.getProgSuccess(), unit.getProgFail());
        unit.setId(id);
        return id;
    }

    public ImpTaskDataUnit selectByPrimaryKey(Long id) {
        List<ImpTaskDataUnit> rows = jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_task_unit where id = ?", MAPPER, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The units of a task in scan order; status and name narrow the list when given.
     */
    public List<ImpTaskDataUnit> selectByTaskId(Long taskId, Integer status, String unitName) {
        StringBuilder sql = new StringBuilder("select " + COLUMNS + " from tbdm_imp_task_unit where task_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(taskId);
        if (status != null) {
            sql.append(" and status = ?");
            args.add(status);
        }
        if (unitName != null) {
            sql.append(" and unit_name like ?");
            args.add("%" + unitName + "%");
        }
        sql.append(" order by id");
        return jdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }

    /**
     * Writes status and progress.
     */
    public void updateStatus(ImpTaskDataUnit unit) {
        jdbcTemplate.update("update tbdm_imp_task_unit set status = ?, prog_total = ?, prog_success = ?, prog_fail = ? where id = ?",
                unit.getStatus(), unit.getProgTotal(), unit.getProgSuccess(), unit.getProgFail(), unit.getId());
    }

    /**
     * Stores what an ImportUnit knows of itself on its row (made when the row does not exist yet);
     * returns the row id.
     */
    public Long saveUnitInfo(Long id, Long taskId, String name, String code, String path) {
        if (id != null) {
            int updated = jdbcTemplate.update("update tbdm_imp_task_unit set task_id = coalesce(?, task_id), unit_name = ?, "
                    + "unit_code = ?, unit_path = ? where id = ?", taskId, name, code, path, id);
            if (updated > 0) {
                return id;
            }
            jdbcTemplate.update("insert into tbdm_imp_task_unit (id, task_id, unit_name, unit_code, unit_path, status) "
                    + "values (?, ?, ?, ?, ?, ?)", id, taskId, name, code, path, TaskStatusEnum.Ready.getValue());
            return id;
        }
        ImpTaskDataUnit unit = new ImpTaskDataUnit();
        unit.setTaskId(taskId);
        unit.setUnitName(name);
        unit.setUnitCode(code);
        unit.setUnitPath(path);
        return insert(unit);
    }

    public void appendLog(Long id, String line) {
        jdbcTemplate.update("update tbdm_imp_task_unit set log = coalesce(log, '') || ? where id = ?", line, id);
    }
}
