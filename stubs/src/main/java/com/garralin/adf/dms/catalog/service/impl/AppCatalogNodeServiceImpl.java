package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's application catalogues: nodes are rows of tbdm_app_catalog_node.
 */
@Service
public class AppCatalogNodeServiceImpl implements AppCatalogNodeService {
    private static final String COLUMNS = "node_id, app_catalog_id, father_id, node_name, node_type, dataset_id, \"order\"";

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public AppCatalogNode selectByNodeId(String nodeId) {
        List<AppCatalogNode> nodes = jdbcTemplate.query("select " + COLUMNS + " from tbdm_app_catalog_node where node_id = ?",
                new BeanPropertyRowMapper<>(AppCatalogNode.class), nodeId);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    @Override
    public String addDataNode(String appCatalogId, String fatherId, String nodeName, String datasetId) {
        String nodeId = UUID.randomUUID().toString().replace("-", "");
        Integer order = jdbcTemplate.queryForObject("select coalesce(max(\"order\"), 0) + 1 from tbdm_app_catalog_node where app_catalog_id = ?",
                Integer.class, appCatalogId);
        jdbcTemplate.update("insert into tbdm_app_catalog_node (" + COLUMNS + ") values (?, ?, ?, ?, 1, ?, ?)",
                nodeId, appCatalogId, fatherId, nodeName, datasetId, order);
        return nodeId;
    }
}
