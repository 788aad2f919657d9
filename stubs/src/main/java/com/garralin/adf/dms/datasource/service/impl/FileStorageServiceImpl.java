package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspace;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's file storage service: every node is a local folder, opened as a
 * DirectoryFileStorage on its url; the folder of a vector file opens as a shapefile workspace
 * (OgrWorkspace).
 */
@Service
public class FileStorageServiceImpl implements FileStorageService {
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public IFileStorage openFileStorage(String serverId) {
        DataSourceDTO node = serverId == null ? null : dataSourceManager.getDataSourceDetail(serverId);
        return isFileStorage(node) ? new DirectoryFileStorage(node.getUrl(), node.getUserName(), node.getPassword()) : null;
    }

    @Override
    public IFileStorage openFileStorageByFilePath(String path) {
        if (path == null) {
            return null;
        }
        DataSourceDTO node = getFileStorageNodeByFilePath(path);
        if (node != null) {
            return new DirectoryFileStorage(node.getUrl(), node.getUserName(), node.getPassword());
        }
        String uploadPath = UploadPathConfig.getUploadPath().toString();
        if (!Paths.get(path).isAbsolute() || underFolder(path, uploadPath)) {
            return new DirectoryFileStorage(uploadPath, null, null);
        }
        return null;
    }

    @Override
    public DataSourceDTO getFileStorageNodeByFilePath(String path) {
        if (path == null) {
            return null;
        }
        List<DataSourceDTO> nodes = new ArrayList<>();
        nodes.add(dataSourceManager.getLocalFileStorageDetail());
        for (String key : jdbcTemplate.queryForList("select key from tbdm_datasource where data_store_type = ?", String.class,
                DataStoreTypeEnum.FileStorage.name())) {
            nodes.add(dataSourceManager.getDataSourceDetail(key));
        }
        DataSourceDTO found = null;
        for (DataSourceDTO node : nodes) {
            if (isFileStorage(node) && node.getUrl() != null && !node.getUrl().isEmpty() && underFolder(path, node.getUrl())
                    && (found == null || node.getUrl().length() > found.getUrl().length())) {
                found = node;
            }
        }
        return found;
    }

    @Override
    public IFeatureWorkspace openFileLayerWorkspace(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            file = new File(UploadPathConfig.getFileFullPath(filePath));
        }
        if (!file.exists()) {
            return null;
        }
        File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        return new OgrWorkspace(folder.getPath());
    }

    private static boolean isFileStorage(DataSourceDTO node) {
        return node != null && DataStoreTypeEnum.FileStorage.name().equals(node.getDataStoreType());
    }

    /**
     * Whether path is the folder itself or lies below it ("/" and "\" alike).
     */
    private static boolean underFolder(String path, String folder) {
        String p = path.replace("\\", "/");
        String f = folder.replace("\\", "/");
        if (f.endsWith("/")) {
            f = f.substring(0, f.length() - 1);
        }
        return p.equals(f) || p.startsWith(f + "/");
    }
}
