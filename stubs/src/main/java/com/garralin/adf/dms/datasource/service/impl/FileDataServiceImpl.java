package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.datasource.service.FileDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's file package service: packages are rows of tbdm_file_data, their
 * files on the storage nodes.
 */
@Service
public class FileDataServiceImpl implements FileDataService {
    private static final String COLUMNS = "data_id, data_name, datatype, data_amount, main_path, src_main_path, real_pkg_name, "
            + "server_id, is_on_server, contains_root_folder, catalog_files";

    @Resource
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public DmFileData getFileData(String dataId) {
        List<DmFileData> list = getFileDataList(List.of(dataId));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<DmFileData> getFileDataList(List<String> dataIds) {
        if (dataIds == null || dataIds.isEmpty()) {
            return new ArrayList<>();
        }
        return namedParameterJdbcTemplate.query("select " + COLUMNS + " from tbdm_file_data where data_id in (:ids)",
                Map.of("ids", dataIds), new BeanPropertyRowMapper<>(DmFileData.class));
    }

    @Override
    public void deleteFileData(String dataId) {
        namedParameterJdbcTemplate.update("delete from tbdm_file_data where data_id = :id", Map.of("id", dataId));
    }
}
