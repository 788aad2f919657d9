package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.event.FileModelBeforeDeleteEvent;
import com.garralin.adf.dms.config.service.FileModelService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's file-structure models, kept in the platform table tbdm_file_model
 * (created with a small seed by PlatformTables); model_json holds a model's structure (see
 * DataPackage).
 */
@Service
public class FileModelServiceImpl implements FileModelService {
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public FileModelDTO getFileModelDetail(Long fileModelId) {
        List<FileModelDTO> models = jdbcTemplate.query("select id, name, description from tbdm_file_model where id = ?",
                new BeanPropertyRowMapper<>(FileModelDTO.class), fileModelId);
        Assert.isTrue(!models.isEmpty(), "文件结构模型不存在：" + fileModelId);
        return models.get(0);
    }

    @Override
    public DataPackage getDataPackage(Long fileModelId) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select name, model_json from tbdm_file_model where id = ?", fileModelId);
        Assert.isTrue(!rows.isEmpty(), "文件结构模型不存在：" + fileModelId);
        return new DataPackage(fileModelId, (String) rows.get(0).get("name"), (String) rows.get(0).get("model_json"));
    }

    @Override
    public void deleteFileModel(Long fileModelId) {
        getFileModelDetail(fileModelId);
        applicationEventPublisher.publishEvent(new FileModelBeforeDeleteEvent(this, fileModelId));
        jdbcTemplate.update("delete from tbdm_file_model where id = ?", fileModelId);
    }
}
