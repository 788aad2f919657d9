package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's district service on tbdm_district and tbdm_district_item (outline
 * in the PostGIS column shape).
 */
@Service
public class DistrictServiceImpl implements DistrictService {
    private static final String ITEM_COLUMNS = "id, district_id, parent_id, code, name, level";
    private static final RowMapper<DistrictItemDTO> ITEM_MAPPER = (rs, i) -> {
        DistrictItemDTO item = new DistrictItemDTO();
        item.setId(rs.getLong("id"));
        item.setDistrictId(rs.getLong("district_id"));
        long parentId = rs.getLong("parent_id");
        item.setParentId(rs.wasNull() ? null : parentId);
        item.setCode(rs.getString("code"));
        item.setName(rs.getString("name"));
        item.setLevel(rs.getInt("level"));
        return item;
    };

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<DmDistrictDTO> list() {
        return jdbcTemplate.query("select id, name, is_default, default_item_id from tbdm_district order by id", (rs, i) -> {
            DmDistrictDTO district = new DmDistrictDTO();
            district.setId(rs.getLong("id"));
            district.setName(rs.getString("name"));
            district.setIsDefault(rs.getBoolean("is_default"));
            long defaultItemId = rs.getLong("default_item_id");
            district.setDefaultItemId(rs.wasNull() ? null : defaultItemId);
            return district;
        });
    }

    @Override
    public DistrictItemDTO getDefaultDistrictItem(Long districtId) {
        List<DistrictItemDTO> items = jdbcTemplate.query("select " + ITEM_COLUMNS + " from tbdm_district_item where id = "
                + "(select default_item_id from tbdm_district where id = ?)", ITEM_MAPPER, districtId);
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public List<DistrictItemDTO> getDistrictItem(Long districtId, Long parentId, Integer level, String keyword, boolean exactMatch, Integer limit) {
        StringBuilder sql = new StringBuilder("select " + ITEM_COLUMNS + " from tbdm_district_item where district_id = ?");
        List<Object> params = new ArrayList<>();
        params.add(districtId);
        if (parentId != null) {
            sql.append(" and parent_id = ?");
            params.add(parentId);
        }
        if (level != null) {
            sql.append(" and level = ?");
            params.add(level);
        }
        if (keyword != null && !keyword.isEmpty()) {
            sql.append(exactMatch ? " and name = ?" : " and name like ?");
            params.add(exactMatch ? keyword : "%" + keyword + "%");
        }
        sql.append(" order by level, id");
        if (limit != null) {
            sql.append(" limit ?");
            params.add(limit);
        }
        return jdbcTemplate.query(sql.toString(), ITEM_MAPPER, params.toArray());
    }

    @Override
    public IGeometry getDistrictItemGeometry(Long itemId) {
        List<String> wkt = jdbcTemplate.queryForList("select ST_AsText(shape) from tbdm_district_item where id = ?", String.class, itemId);
        return wkt.isEmpty() || wkt.get(0) == null ? null : GeometryFunc.createGeometry(wkt.get(0));
    }
}
