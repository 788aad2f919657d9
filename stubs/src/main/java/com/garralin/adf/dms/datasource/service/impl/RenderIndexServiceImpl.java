package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's render index service. Rendering is the map server's work, which
 * is not here: this records what is published (tbdm_dataset_render) with the URL the map server
 * would serve it under, and the vector style chosen for a dataset.
 */
@Service
public class RenderIndexServiceImpl implements RenderIndexService {
    private static final Logger log = LoggerFactory.getLogger(RenderIndexServiceImpl.class);
    private static final int VECTOR_TILE_SERVICE = 1;
    private static final int IMAGE_SERVICE = 2;
    private static final String DEFAULT_STYLE = "default";

    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private DataSourceManager dataSourceManager;
    @Value("${platform.map-server-url:http://localhost:8090/map/}")
    private String mapServerUrl;

    @Override
    public DatasetRenderDTO createVectorRenderIndex(VTileServiceCreateDTO createDTO) {
        saveRender(createDTO.getDatasetId(), createDTO.getServiceName(), VECTOR_TILE_SERVICE, createDTO.getStyleJson());
        return dataSourceManager.getDatasetRender(createDTO.getDatasetId());
    }

    @Override
    public DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO createDTO, boolean withCatalogRenderIndex) {
        saveRender(createDTO.getDatasetId(), createDTO.getServiceName(), IMAGE_SERVICE, null);
        if (withCatalogRenderIndex) {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(createDTO.getDatasetId());
            String catalogId = DatasetUtil.getDatasetId(nameInfo.getDsKey(), DatasetTypeEnum.FeatureClass,
                    String.format("GWMD_%s_CAT", nameInfo.getShortName()));
            saveRender(catalogId, createDTO.getServiceName() + "_CAT", VECTOR_TILE_SERVICE, createDTO.getCatalogStyleJson());
        }
        return dataSourceManager.getDatasetRender(createDTO.getDatasetId());
    }

    @Override
    public void deleteDatasetRender(String datasetId) {
        jdbcTemplate.update("delete from tbdm_dataset_render where dataset_id = ?", datasetId);
    }

    @Override
    public void reloadRenderIndexCache(DatasetRenderDTO render) {
        log.info("渲染索引缓存已刷新：" + render.getServiceName());
    }

    @Override
    public VectorRenderStyleDTO getVectorRenderStyle(String datasetId) {
        List<Map<String, Object>> chosen = jdbcTemplate.queryForList("select style_id from tbdm_dataset_render where dataset_id = ?", datasetId);
        String styleId = chosen.isEmpty() || chosen.get(0).get("style_id") == null ? DEFAULT_STYLE : (String) chosen.get(0).get("style_id");
        Map<String, Object> style = jdbcTemplate.queryForMap("select id, name, style_json from tbdm_vector_style where id = ?", styleId);
        VectorRenderStyleDTO dto = new VectorRenderStyleDTO();
        dto.setDatasetId(datasetId);
        dto.setStyleId((String) style.get("id"));
        dto.setStyleName((String) style.get("name"));
        dto.setStyleJson((String) style.get("style_json"));
        return dto;
    }

    @Override
    public void chooseVectorRenderStyle(String datasetId, String styleId) {
        Integer styles = jdbcTemplate.queryForObject("select count(*) from tbdm_vector_style where id = ?", Integer.class, styleId);
        Assert.isTrue(styles != null && styles > 0, "样式不存在：" + styleId);
        jdbcTemplate.update("insert into tbdm_dataset_render (dataset_id, style_id) values (?, ?) "
                + "on conflict (dataset_id) do update set style_id = excluded.style_id", datasetId, styleId);
    }

    private void saveRender(String datasetId, String serviceName, int serviceType, String styleJson) {
        String url = mapServerUrl + serviceName;
        jdbcTemplate.update("insert into tbdm_dataset_render (dataset_id, service_name, service_type, url, style_json) values (?, ?, ?, ?, ?) "
                        + "on conflict (dataset_id) do update set service_name = excluded.service_name, service_type = excluded.service_type, "
                        + "url = excluded.url, style_json = excluded.style_json",
                datasetId, serviceName, serviceType, url, styleJson);
    }
}
