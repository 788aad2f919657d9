package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.service.DictionaryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's dictionaries: tbdm_dict (one row per dictionary) and
 * tbdm_dict_value (its items, linked by father_id; null father = level 0).
 */
@Service
public class DictionaryServiceImpl implements DictionaryService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public DmDictValueDTO getDictionaryTree(String dictCode) {
        List<DmDictValueDTO> roots = jdbcTemplate.query("select code, name from tbdm_dict where code = ?", (rs, i) -> {
            DmDictValueDTO root = new DmDictValueDTO();
            root.setId(0L);
            root.setDictCode(rs.getString("code"));
            root.setCode(rs.getString("code"));
            root.setName(rs.getString("name"));
            root.setLevel(-1);
            root.setChildren(new ArrayList<>());
            return root;
        }, dictCode);
        if (roots.isEmpty()) {
            return null;
        }
        DmDictValueDTO root = roots.get(0);
        List<DmDictValueDTO> items = jdbcTemplate.query("select id, father_id, code, name, remark, \"order\" from tbdm_dict_value "
                + "where dict_code = ? order by \"order\", id", (rs, i) -> {
            DmDictValueDTO item = new DmDictValueDTO();
            item.setId(rs.getLong("id"));
            long fatherId = rs.getLong("father_id");
            item.setFatherId(rs.wasNull() ? root.getId() : fatherId);
            item.setDictCode(dictCode);
            item.setCode(rs.getString("code"));
            item.setName(rs.getString("name"));
            item.setRemark(rs.getString("remark"));
            item.setOrder(rs.getInt("order"));
            return item;
        }, dictCode);
        Map<Long, DmDictValueDTO> byId = new HashMap<>();
        byId.put(root.getId(), root);
        items.forEach(item -> byId.put(item.getId(), item));
        for (DmDictValueDTO item : items) {
            DmDictValueDTO father = byId.getOrDefault(item.getFatherId(), root);
            if (father.getChildren() == null) {
                father.setChildren(new ArrayList<>());
            }
            father.getChildren().add(item);
        }
        setLevel(root.getChildren(), 0);
        return root;
    }

    private void setLevel(List<DmDictValueDTO> items, int level) {
        if (items == null) {
            return;
        }
        for (DmDictValueDTO item : items) {
            item.setLevel(level);
            setLevel(item.getChildren(), level + 1);
        }
    }
}
