package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.entity.ImpTask;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's task DAO (tbdm_imp_task, created by stubs/platform-tables.sql).
 */
@Repository
@DependsOn("platformTables")
public class ImpTaskDao {
    private static final String COLUMNS = "id, name, schema_id, source_params, setting_params, status, task_type, "
            + "create_user, create_time, finish_time, prog_total, fail_msg, log";
    private static final BeanPropertyRowMapper<ImpTask> MAPPER = new BeanPropertyRowMapper<>(ImpTask.class);

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Stores a task and fills its generated id.
     */
    public Long insert(ImpTask task) {
        Long id = jdbcTemplate.queryForObject("insert into tbdm_imp_task (name, schema_id, source_params, setting_params, status, "
                        + "task_type, create_user, create_time, prog_total, fail_msg) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) returning id",
                Long.class, task.getName(), task.getSchemaId(), task.getSourceParams(), task.getSettingParams(), task.getStatus(),
                task.getTaskType(), task.getCreateUser(), task.getCreateTime(), task.getProgTotal(), task.getFailMsg());
        task.setId(id);
        return id;
    }

    public ImpTask selectByPrimaryKey(Long id) {
        List<ImpTask> rows = jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_task where id = ?", MAPPER, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Tasks, newest first; every argument narrows the list when given (statuses: TaskStatusEnum
     * values).
     */
    public List<ImpTask> selectByStatus(List<Long> statuses, String name, Long schemaId, String createUser) {
        StringBuilder sql = new StringBuilder("select " + COLUMNS + " from tbdm_imp_task where 1 = 1");
        List<Object> args = new ArrayList<>();
        if (statuses != null && !statuses.isEmpty()) {
            sql.append(" and status in (");
            for (int i = 0; i < statuses.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                args.add(statuses.get(i));
            }
            sql.append(")");
        }
        if (name != null) {
            sql.append(" and name like ?");
            args.add("%" + name + "%");
        }
        if (schemaId != null) {
            sql.append(" and schema_id = ?");
            args.add(schemaId);
        }
        if (createUser != null) {
            sql.append(" and create_user = ?");
            args.add(createUser);
        }
        sql.append(" order by id desc");
        return jdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }

    /**
     * Writes status and fail message (and the progress total and finish time when set).
     */
    public void updateStatus(ImpTask task) {
        jdbcTemplate.update("update tbdm_imp_task set status = ?, fail_msg = ?, prog_total = coalesce(?, prog_total), "
                        + "finish_time = coalesce(?, finish_time) where id = ?",
                task.getStatus(), task.getFailMsg(), task.getProgTotal(), task.getFinishTime(), task.getId());
    }

    public void appendLog(Long id, String line) {
        jdbcTemplate.update("update tbdm_imp_task set log = coalesce(log, '') || ? where id = ?", line, id);
    }
}
