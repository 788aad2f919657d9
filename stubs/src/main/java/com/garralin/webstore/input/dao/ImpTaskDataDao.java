package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTaskData;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's DAO of task data items (tbdm_imp_task_data). The stored content of
 * an import item (file_data) is read only through {@link #selectImportData(Long)}.
 */
@Repository
@DependsOn("platformTables")
public class ImpTaskDataDao {
    private static final String COLUMNS = "id, task_id, task_unit_id, data_name, data_path, data_type, dataset_name, status, "
            + "prog_total, prog_success, prog_fail, error_msg, log";
    private static final BeanPropertyRowMapper<ImpTaskData> MAPPER = new BeanPropertyRowMapper<>(ImpTaskData.class);

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Stores a data row and fills its generated id.
     */
    public Long insert(ImpTaskData data) {
        Long id = jdbcTemplate.queryForObject("insert into tbdm_imp_task_data (task_id, task_unit_id, data_name, data_path, "
                        + "data_type, dataset_name, status, prog_total, prog_success, prog_fail) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) returning id",
                Long.class, data.getTaskId(), data.getTaskUnitId(), data.getDataName(), data.getDataPath(), data.getDataType(),
                data.getDatasetName(), data.getStatus() == null ? TaskStatusEnum.Ready.getValue() : data.getStatus(),
                data.getProgTotal(), data.getProgSuccess(), data.getProgFail());
        data.setId(id);
        return id;
    }

    public ImpTaskData selectByPrimaryKey(Long id) {
        List<ImpTaskData> rows = jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_task_data where id = ?", MAPPER, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<ImpTaskData> selectByUnitId(Long unitId) {
        return jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_task_data where task_unit_id = ? order by id", MAPPER, unitId);
    }

    public List<ImpTaskData> selectByTaskId(Long taskId) {
        return jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_task_data where task_id = ? order by id", MAPPER, taskId);
    }

    /**
     * Writes status, progress and error message.
     */
    public void updateStatus(ImpTaskData data) {
        jdbcTemplate.update("update tbdm_imp_task_data set status = ?, prog_total = ?, prog_success = ?, prog_fail = ?, "
                        + "error_msg = ? where id = ?",
                data.getStatus(), data.getProgTotal(), data.getProgSuccess(), data.getProgFail(), data.getErrorMsg(), data.getId());
    }

    /**
     * Stores what an import item knows of itself on its row (made when the row does not exist
     * yet); returns the row id.
     */
    public Long saveImportData(Long id, Long taskId, Long unitId, String dataType, String name, String path,
                               String datasetName, String fileData) {
        if (id != null) {
            int updated = jdbcTemplate.update("update tbdm_imp_task_data set task_id = coalesce(?, task_id), "
                            + "task_unit_id = coalesce(?, task_unit_id), data_type = ?, data_name = ?, data_path = ?, "
                            + "dataset_name = ?, file_data = ? where id = ?",
                    taskId, unitId, dataType, name, path, datasetName, fileData, id);
            if (updated > 0) {
                return id;
            }
            jdbcTemplate.update("insert into tbdm_imp_task_data (id, task_id, task_unit_id, data_type, data_name, data_path, "
                            + "dataset_name, file_data, status) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, taskId, unitId, dataType, name, path, datasetName, fileData, TaskStatusEnum.Ready.getValue());
            return id;
        }
        return jdbcTemplate.queryForObject("insert into tbdm_imp_task_data (task_id, task_unit_id, data_type, data_name, data_path, "
                        + "dataset_name, file_data, status) values (?, ?, ?, ?, ?, ?, ?, ?) returning id",
                Long.class, taskId, unitId, dataType, name, path, datasetName, fileData, TaskStatusEnum.Ready.getValue());
    }

    /**
     * The stored import item (columns task_id, task_unit_id, data_type, data_name, data_path,
     * dataset_name, file_data), or null.
     */
    public Map<String, Object> selectImportData(Long id) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select task_id, task_unit_id, data_type, data_name, data_path, "
                + "dataset_name, file_data from tbdm_imp_task_data where id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void appendLog(Long id, String line) {
        jdbcTemplate.update("update tbdm_imp_task_data set log = coalesce(log, '') || ? where id = ?", line, id);
    }
}
