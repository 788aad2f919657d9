package com.garralin.adf.dms.datasource.manager;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's registry of data sources and dataset renders: the system
 * geodatabase is the program's own database (key "system"), the local file storage node is the
 * folder of setting platform.local-storage-path (key "local"); the others are rows of
 * tbdm_datasource, renders rows of tbdm_dataset_render.
 */
@Component
public class DataSourceManager {
    public static final String SYSTEM_KEY = "system";
    public static final String LOCAL_STORAGE_KEY = "local";

    @Resource
    private JdbcTemplate jdbcTemplate;
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String userName;
    @Value("${spring.datasource.password}")
    private String password;
    @Value("${platform.local-storage-path:data/storage}")
    private String localStoragePath;

    public DatabaseDTO getSystemDataSourceDetail() {
        DatabaseDTO system = new DatabaseDTO();
        system.setKey(SYSTEM_KEY);
        system.setName("系统库");
        system.setUrl(url);
        system.setUserName(userName);
        system.setPassword(password);
        system.setDataStoreType(DataStoreTypeEnum.GeoDatabase.name());
        return system;
    }

    /**
     * The built-in local file storage node; its folder (url, absolute) is created when missing.
     */
    public DataSourceDTO getLocalFileStorageDetail() {
        File folder = Paths.get(localStoragePath).toAbsolutePath().normalize().toFile();
        folder.mkdirs();
        DataSourceDTO local = new DataSourceDTO();
        local.setKey(LOCAL_STORAGE_KEY);
        local.setName("本地存储");
        local.setUrl(folder.getPath().replace("\\", "/"));
        local.setDataStoreType(DataStoreTypeEnum.FileStorage.name());
        return local;
    }

    /**
     * A data source by key, or null when unknown.
     */
    public DataSourceDTO getDataSourceDetail(String key) {
        if (SYSTEM_KEY.equals(key)) {
            return getSystemDataSourceDetail();
        }
        if (LOCAL_STORAGE_KEY.equals(key)) {
            return getLocalFileStorageDetail();
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from tbdm_datasource where key = ?", key);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        String storeType = (String) row.get("data_store_type");
        DataSourceDTO dto;
        if (DataStoreTypeEnum.DatumDatabase.name().equals(storeType)) {
            dto = new DatumDatabaseDTO();
            ((DatumDatabaseDTO) dto).setGeoDatabase(getDataSourceDetail((String) row.get("geo_database_key")));
        } else if (DataStoreTypeEnum.GeoDatabase.name().equals(storeType)) {
            dto = new DatabaseDTO();
        } else {
            dto = new DataSourceDTO();
        }
        dto.setKey(key);
        dto.setName((String) row.get("name"));
        dto.setUrl((String) row.get("url"));
        dto.setUserName((String) row.get("user_name"));
        dto.setPassword((String) row.get("password"));
        dto.setDataStoreType(storeType);
        return dto;
    }

    /**
     * The geodatabase of a key: the data source itself, or the geodatabase of a datum database.
     */
    public DataSourceDTO getGeoDatabaseDetail(String dsKey) {
        DataSourceDTO dataSource = getDataSourceDetail(dsKey);
        return dataSource instanceof DatumDatabaseDTO ? ((DatumDatabaseDTO) dataSource).getGeoDatabase() : dataSource;
    }

    /**
     * The render index of a dataset, or null when none was published.
     */
    public DatasetRenderDTO getDatasetRender(String datasetId) {
        List<DatasetRenderDTO> renders = jdbcTemplate.query(
                "select dataset_id, service_name, service_type, url, style_id from tbdm_dataset_render where dataset_id = ?",
                new BeanPropertyRowMapper<>(DatasetRenderDTO.class), datasetId);
        return renders.isEmpty() ? null : renders.get(0);
    }

    /**
     * A dataset's meta information: its render index (null when none was published).
     */
    public DatasetMetaDTO getDatasetMeta(String datasetId) {
        DatasetMetaDTO meta = new DatasetMetaDTO();
        meta.setRender(getDatasetRender(datasetId));
        return meta;
    }
}
