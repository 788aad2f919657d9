package com.garralin.adf.dms.catalog.web;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.impl.ResCatalogNodeService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the platform's dataset and catalogue endpoints (dataset detail, resource catalogue
 * data node, new application catalogue data node), for trying the project's services by hand.
 */
@RestController
@RequestMapping("/platform")
public class ResCatalogController {
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private ResCatalogNodeService resCatalogNodeService;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;

    @GetMapping("/datum/dataset/detail")
    public Response<DatumDatasetDTO> datasetDetail(@RequestParam String datasetId) {
        return Response.ok(datumDatabaseService.getDatasetDetail(datasetId));
    }

    @GetMapping("/catalog/node/detail")
    public Response<ResCatalogNodeDTO> nodeDetail(@RequestParam String datasetId) {
        return Response.ok(resCatalogNodeService.getDatasetNodeDetail(datasetId));
    }

    @PostMapping("/app/catalog/node")
    public Response<String> addAppCatalogDataNode(@RequestParam String appCatalogId, @RequestParam(required = false) String fatherId,
                                                  @RequestParam String nodeName, @RequestParam String datasetId) {
        return Response.ok(appCatalogNodeService.addDataNode(appCatalogId, fatherId, nodeName, datasetId));
    }
}
