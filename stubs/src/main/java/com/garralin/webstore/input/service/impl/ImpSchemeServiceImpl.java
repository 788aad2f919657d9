package com.garralin.webstore.input.service.impl;

import com.garralin.webstore.input.dto.ImpPluginDTO;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.service.ImpSchemeService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's import schema service, on tbdm_imp_schema.
 */
@Service
@DependsOn("platformTables")
public class ImpSchemeServiceImpl implements ImpSchemeService {
    private static final String COLUMNS = "id, name, plugin_class_name, param_values, description, group_name";

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public ImpSchemaDTO getSchemaDetail(Long id) {
        if (id == null) {
            return null;
        }
        List<ImpSchemaDTO> rows = jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_schema where id = ?", this::map, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public ImpSchemaDTO getSchemaByName(String name) {
        if (name == null) {
            return null;
        }
        List<ImpSchemaDTO> rows = jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_schema where name = ?", this::map, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Long createSchema(ImpSchemaDTO schema) {
        check(schema);
        Assert.isNull(getSchemaByName(schema.getName()), String.format("入库方案【%s】已存在！", schema.getName()));
        Long id = jdbcTemplate.queryForObject("insert into tbdm_imp_schema (name, plugin_class_name, param_values, description, group_name) "
                        + "values (?, ?, ?, ?, ?) returning id", Long.class,
                schema.getName(), schema.getPlugin().getClassName().trim(), schema.getParamValues(), schema.getDescription(), schema.getGroupName());
        schema.setId(id);
        return id;
    }

    @Override
    public List<ImpSchemaDTO> listSchemas() {
        return jdbcTemplate.query("select " + COLUMNS + " from tbdm_imp_schema order by id", this::map);
    }

    private static void check(ImpSchemaDTO schema) {
        Assert.notNull(schema, "请指定入库方案！");
        Assert.isTrue(schema.getName() != null && !schema.getName().trim().isEmpty(), "入库方案名称不能为空！");
        Assert.isTrue(schema.getPlugin() != null && schema.getPlugin().getClassName() != null
                && !schema.getPlugin().getClassName().trim().isEmpty(), "请指定入库插件！");
    }

    private ImpSchemaDTO map(ResultSet rs, int rowNum) throws SQLException {
        ImpSchemaDTO dto = new ImpSchemaDTO();
        dto.setId(rs.getLong("id"));
        dto.setName(rs.getString("name"));
        dto.setPlugin(new ImpPluginDTO(rs.getString("plugin_class_name")));
        dto.setParamValues(rs.getString("param_values"));
        dto.setDescription(rs.getString("description"));
        dto.setGroupName(rs.getString("group_name"));
        return dto;
    }
}
