package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.constant.ResCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeWrapper;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's resource catalogue: the data node of a datum dataset, handed to
 * every ResCatalogNodeWrapper (a non-null answer replaces the node).
 */
@Service
public class ResCatalogNodeService {
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private List<ResCatalogNodeWrapper> wrappers;

    public ResCatalogNodeDTO getDatasetNodeDetail(String datasetId) {
        DatumDatasetDTO dataset = datumDatabaseService.getDatasetDetail(datasetId);
        Assert.notNull(dataset, "数据集不存在：" + datasetId);
        ResCatalogDataNodeDTO node = new ResCatalogDataNodeDTO();
        node.setNodeId(datasetId);
        node.setNodeName(dataset.getAliasName());
        node.setNodeType(ResCatalogNodeTypeEnum.DatasetNode.getValue());
        node.setDatasetId(datasetId);
        node.setDatasetType(dataset.getDatasetType());
        node.setDatumType(dataset.getDatumType());
        node.setDataset(dataset);
        node.setHasRender(dataset.getRender() != null);
        ResCatalogNodeDTO result = node;
        for (ResCatalogNodeWrapper wrapper : wrappers) {
            ResCatalogNodeDTO wrapped = wrapper.wrapCatalogNodeDetail(result);
            if (wrapped != null) {
                result = wrapped;
            }
        }
        return result;
    }
}
