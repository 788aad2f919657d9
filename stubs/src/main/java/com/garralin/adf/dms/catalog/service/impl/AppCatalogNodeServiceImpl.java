package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;

import java.util.List;
import java.util.Objects;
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
    @Resource
    private DatumDatabaseService datumDatabaseService;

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

    @Override
    public AppCatalogNodeDTO getCatalogTree(String appCatalogId, String fatherId, String keyword, String level,
                                            boolean withFields, boolean withRender, boolean onlyData) {
        List<AppCatalogNode> nodes = jdbcTemplate.query("select " + COLUMNS + " from tbdm_app_catalog_node where app_catalog_id = ? order by \"order\"",
                new BeanPropertyRowMapper<>(AppCatalogNode.class), appCatalogId);
        AppCatalogNodeDTO root = new AppCatalogNodeDTO();
        root.setNodeId(appCatalogId);
        root.setNodeName(appCatalogId);
        root.setNodeType(0);
        addChildren(root, null, nodes);
        return root;
    }

    private void addChildren(AppCatalogNodeDTO parent, String fatherId, List<AppCatalogNode> nodes) {
        for (AppCatalogNode node : nodes) {
            if (Objects.equals(node.getFatherId(), fatherId)) {
                AppCatalogNodeDTO child = toDTO(node);
                parent.getChildren().add(child);
                addChildren(child, node.getNodeId(), nodes);
            }
        }
    }

    @Override
    public AppCatalogNodeDTO getNodeDetail(String nodeId) {
        AppCatalogNode node = selectByNodeId(nodeId);
        return node == null ? null : toDTO(node);
    }

    private AppCatalogNodeDTO toDTO(AppCatalogNode node) {
        AppCatalogNodeDTO dto;
        if (node.getNodeType() == 1) {
            AppCatalogDataNodeDTO dataNode = new AppCatalogDataNodeDTO();
            dataNode.setDatasetId(node.getDatasetId());
            DatumDatasetDTO dataset = datumDatabaseService.getDatasetDetail(node.getDatasetId());
            dataNode.setDataset(dataset);
            dataNode.setDatumType(dataset == null ? null : dataset.getDatumType());
            dto = dataNode;
        } else {
            dto = new AppCatalogNodeDTO();
        }
        dto.setNodeId(node.getNodeId());
        dto.setNodeName(node.getNodeName());
        dto.setFatherId(node.getFatherId());
        dto.setNodeType(node.getNodeType());
        return dto;
    }
}
