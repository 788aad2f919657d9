package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;
import com.garralin.adf.dms.datasource.service.ThumbService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's thumbnail store: PNG bytes per data id and size in tbdm_thumb.
 */
@Service
public class ThumbServiceImpl implements ThumbService {
    private static final RowMapper<ThumbDTO> MAPPER = (rs, i) -> {
        ThumbDTO dto = new ThumbDTO();
        dto.setDataId(rs.getString("data_id"));
        dto.setSize(rs.getInt("size"));
        byte[] image = rs.getBytes("image");
        dto.setImageBase64(image == null ? null : Base64.getEncoder().encodeToString(image));
        return dto;
    };

    @Resource
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public void insertThumb(ThumbCreateDTO createDTO) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", createDTO.getDataId());
        params.put("size", createDTO.getSize());
        params.put("datasetId", createDTO.getDatasetId());
        params.put("image", createDTO.getImage());
        namedParameterJdbcTemplate.update("insert into tbdm_thumb (data_id, size, dataset_id, image) values (:dataId, :size, :datasetId, :image) "
                + "on conflict (data_id, size) do update set dataset_id = excluded.dataset_id, image = excluded.image", params);
    }

    @Override
    public ThumbDTO queryThumb(String dataId, Integer size) {
        List<ThumbDTO> thumbs = queryThumbs(List.of(dataId), size);
        return thumbs.isEmpty() ? null : thumbs.get(0);
    }

    @Override
    public ThumbDTO queryThumb(String key) {
        int dash = key.lastIndexOf('-');
        return dash < 0 ? null : queryThumb(key.substring(0, dash), Integer.valueOf(key.substring(dash + 1)));
    }

    @Override
    public List<ThumbDTO> queryThumbs(List<String> dataIds, Integer size) {
        if (dataIds == null || dataIds.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ids", dataIds);
        params.put("size", size);
        return namedParameterJdbcTemplate.query("select data_id, size, image from tbdm_thumb where data_id in (:ids) and size = :size", params, MAPPER);
    }

    @Override
    public void deleteThumbByDataIds(List<String> dataIds) {
        if (dataIds != null && !dataIds.isEmpty()) {
            namedParameterJdbcTemplate.update("delete from tbdm_thumb where data_id in (:ids)", Map.of("ids", dataIds));
        }
    }
}
