package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the platform's file package service: packages are rows of tbdm_file_data, their
 * files (catalog_files, a JSON array of FileDataUnit) on the storage nodes.
 */
@Service
public class FileDataServiceImpl implements FileDataService {
    private static final String COLUMNS = "data_id, data_name, datatype, data_amount, main_path, src_main_path, real_pkg_name, "
            + "server_id, is_on_server, contains_root_folder, catalog_files";

    @Resource
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    @Resource
    private FileStorageService fileStorageService;

    @Override
    public String addFileData(FileDataCreateDTO createDTO) {
        String dataId = UUID.randomUUID().toString().replace("-", "");
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("dataId", dataId)
                .addValue("dataName", createDTO.getDataName())
                .addValue("datatype", createDTO.getDatatype())
                .addValue("dataAmount", createDTO.getDataAmount())
                .addValue("mainPath", createDTO.getMainPath())
                .addValue("srcMainPath", createDTO.getSrcMainPath())
                .addValue("realPkgName", createDTO.getRealPkgName())
                .addValue("serverId", createDTO.getServerId())
                .addValue("isOnServer", Boolean.FALSE.equals(createDTO.getIsOnServer()) ? 0 : 1)
                .addValue("catalogFiles", JSON.toJSONString(createDTO.getFiles() == null ? new ArrayList<>() : createDTO.getFiles()))
                .addValue("datumDatasetId", createDTO.getDatumDatasetId())
                .addValue("fileModelId", createDTO.getFileModelId())
                .addValue("registerUser", createDTO.getRegisterUser())
                .addValue("createTime", new Timestamp(System.currentTimeMillis()));
        namedParameterJdbcTemplate.update("insert into tbdm_file_data (" + COLUMNS
                + ", datum_dataset_id, file_model_id, register_user, create_time) values (:dataId, :dataName, :datatype, :dataAmount, "
                + ":mainPath, :srcMainPath, :realPkgName, :serverId, :isOnServer, 0, :catalogFiles, :datumDatasetId, :fileModelId, "
                + ":registerUser, :createTime)", params);
        return dataId;
    }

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
        List<DmFileData> list = namedParameterJdbcTemplate.query("select " + COLUMNS + " from tbdm_file_data where data_id in (:ids)",
                Map.of("ids", dataIds), new BeanPropertyRowMapper<>(DmFileData.class));
        for (DmFileData fileData : list) {
            if (fileData.getCatalogFiles() != null && !fileData.getCatalogFiles().isEmpty()) {
                fileData.setFiles(JSON.parseArray(fileData.getCatalogFiles(), FileDataUnit.class));
            }
        }
        return list;
    }

    @Override
    public void deleteFileData(String dataId) {
        namedParameterJdbcTemplate.update("delete from tbdm_file_data where data_id = :id", Map.of("id", dataId));
    }

    @Override
    public boolean fileDataUnitDownloadCheck(String dataId, String unitLocation) {
        DmFileData fileData = getFileData(dataId);
        if (fileData == null) {
            throw new IllegalArgumentException("文件数据不存在：" + dataId);
        }
        IFileStorage storage = fileStorageService.openFileStorage(fileData.getServerId());
        if (storage == null) {
            return false;
        }
        try {
            List<String> paths = unitPaths(fileData, storage, unitLocation);
            return !paths.isEmpty() && paths.stream().allMatch(storage::fileExist);
        } finally {
            storage.close();
        }
    }

    @Override
    public void downloadFileDataUnit(String dataId, String unitLocation) {
        Assert.isTrue(fileDataUnitDownloadCheck(dataId, unitLocation), "文件数据无法下载：" + dataId);
        DmFileData fileData = getFileData(dataId);
        IFileStorage storage = fileStorageService.openFileStorage(fileData.getServerId());
        try {
            List<IFileset> files = new ArrayList<>();
            for (String path : unitPaths(fileData, storage, unitLocation)) {
                IFileset file = storage.getFile(path);
                if (!file.getIsDirectory()) {
                    files.add(file);
                }
            }
            if (files.size() == 1) {
                DownloadUtil.downloadFile(files.get(0).openFileStream(), files.get(0).getSize(), files.get(0).getName());
                return;
            }
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            DownloadUtil.setDownloadFileName(fileData.getDataName() + ".zip", attributes.getRequest(), attributes.getResponse());
            String root = storage.combinePaths(storage.getStorageUrl(), "");
            try (OutputStream out = attributes.getResponse().getOutputStream(); ZipOutputStream zip = new ZipOutputStream(out)) {
                for (IFileset file : files) {
                    String name = file.getFullPath().startsWith(root) ? file.getFullPath().substring(root.length()) : file.getName();
                    zip.putNextEntry(new ZipEntry(name.replace('\\', '/').replaceFirst("^/+", "")));
                    try (InputStream in = file.openFileStream()) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw new IllegalStateException("下载失败：" + e.getMessage(), e);
            }
        } finally {
            storage.close();
        }
    }

    /**
     * Full paths of the package's files on its storage node, or of the one asked for.
     */
    private List<String> unitPaths(DmFileData fileData, IFileStorage storage, String unitLocation) {
        List<String> paths = new ArrayList<>();
        if (fileData.getFiles() != null) {
            for (FileDataUnit unit : fileData.getFiles()) {
                if (unitLocation == null || unitLocation.equals(unit.getFileLocation())) {
                    paths.add(storage.combinePaths(storage.getStorageUrl(), unit.getFileLocation()));
                }
            }
        }
        return paths;
    }
}
