/*
 * Resolves the business snapshot mosaic dataset, which sits in the system data source, and builds
 * dataset ids from a data source key, a dataset type and a name. Image dataset records are read
 * through the DAO. The update, recycle and delete methods write straight to the catalog table with
 * named-parameter JDBC and match rows on f_dataid. A snapshot dataset is named after its source
 * dataset's short name plus "_snapshot" and lives in the same data source.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.imagedb.dataset.dao.ImgDatasetDao;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 影像数据集基础服务实现。业务快照库即系统库，业务快照镶嵌数据集的目录表为GWMD_tbimg_businesssnapshot_CAT。
 */
@Service
public class ImageDatasetServiceImpl implements ImageDatasetService {

    /**
     * 业务快照镶嵌数据集名称
     */
    private static final String BUSINESS_SNAPSHOT_DATASET_NAME = "tbimg_businesssnapshot";

    /**
     * 快视图镶嵌数据集名称后缀
     */
    private static final String SNAPSHOT_DATASET_SUFFIX = "_snapshot";

    @Resource
    private ImgDatasetDao imgDatasetDao;
    @Resource
    private DataSourceManager dataSourceManager;
    /**
     * Used only by the three catalog-table writes; reads go through imgDatasetDao.
     */
    @Resource
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public DataSourceDTO getBusinessSnapshotDataSource() {
        return dataSourceManager.getSystemDataSourceDetail();
    }

    @Override
    public String getBusinessSnapshotDatasetName() {
        return BUSINESS_SNAPSHOT_DATASET_NAME;
    }

    @Override
    public String getBusinessSnapshotDatasetId() {
        // Fetches the system data source detail on every call, then combines its key with the
        // mosaic dataset type and the fixed name.
        return DatasetUtil.getDatasetId(getBusinessSnapshotDataSource().getKey(), DatasetTypeEnum.MosaicDataset, BUSINESS_SNAPSHOT_DATASET_NAME);
    }

    @Override
    public String getBusinessSnapshotCatDatasetId() {
        // Uses the same data source key with the FeatureClass type and the catalog table name, so
        // the catalog table is addressed as a feature class beside the mosaic dataset.
        return DatasetUtil.getDatasetId(getBusinessSnapshotDataSource().getKey(), DatasetTypeEnum.FeatureClass, getBusinessSnapshotCatTable());
    }

    @Override
    public ImgDataset getImgDataset(String datasetId) {
        return imgDatasetDao.selectByPrimaryKey(datasetId);
    }

    @Override
    public ImgDataset getImgDatasetByGeoDatasetId(String geoDatasetId) {
        return imgDatasetDao.selectByGeoDatasetId(geoDatasetId);
    }

    @Override
    public List<ImgDataset> getAllImageDatasetInfos() {
        return imgDatasetDao.selectAll();
    }

    @Override
    public String getSnapshotDatasetName(String datasetName) {
        return datasetName + SNAPSHOT_DATASET_SUFFIX;
    }

    @Override
    public String getSnapshotDatasetId(String geoDatasetId) {
        // Splits the geo dataset id into data source key and short name, then builds the mosaic id
        // in that same data source; e.g. short name "dom" gives the dataset "dom_snapshot".
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        return DatasetUtil.getDatasetId(nameInfo.getDsKey(), DatasetTypeEnum.MosaicDataset, getSnapshotDatasetName(nameInfo.getShortName()));
    }

    @Override
    public DatumFieldDTO convertDatumFieldDTO(ImgDatumTypeFieldDTO fieldDTO) {
        DatumFieldDTO field = new DatumFieldDTO();
        field.setName(fieldDTO.getName());
        field.setAliasName(fieldDTO.getAliasName());
        field.setFieldType(fieldDTO.getFieldType());
        field.setLength(fieldDTO.getLength());
        field.setDefaultValue(fieldDTO.getDefaultValue());
        field.setNullable(fieldDTO.getNullable());
        // The physical column name is taken from the field name, so a converted field's physical
        // and logical names are always equal.
        field.setPhysicalName(fieldDTO.getName());
        field.setIdentify(fieldDTO.getIdentify());
        field.setDatumName(fieldDTO.getDatumName());
        field.setDisplay(fieldDTO.getDisplay());
        field.setCanQuery(fieldDTO.getCanQuery());
        field.setOrder(fieldDTO.getOrder());
        return field;
    }

    @Override
    public void updateBusinessSnapshotByDataId(String dataId, Map<String, Object> data) {
        // Returns without running SQL when there is nothing to set, which would otherwise produce
        // an update with an empty set clause.
        if (data == null || data.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        List<String> sets = new ArrayList<>();
        // Placeholders are numbered rather than named after keys, so column names never have to be
        // valid parameter names; e.g. {a=1, b="x"} gives "a = :v0, b = :v1", in the map's
        // iteration order.
        int i = 0;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            sets.add(entry.getKey() + " = :v" + i);
            //文本值由数据库按字段类型转换
            Object value = entry.getValue() instanceof String && ((String) entry.getValue()).trim().isEmpty() ? null : entry.getValue();
            // Only non-blank strings are wrapped as Types.OTHER; numbers, dates and nulls are
            // bound as they are.
            params.put("v" + i, value instanceof String ? new SqlParameterValue(Types.OTHER, value) : value);
            i++;
        }
        // The name dataId can never clash with the v0, v1, ... placeholders.
        params.put("dataId", dataId);
        // Map keys go into the statement text as column names, so each must be a real column of
        // the catalog table; only the values are bound.
        namedParameterJdbcTemplate.update(String.format("update %s set %s where f_dataid = :dataId",
                getBusinessSnapshotCatTable(), String.join(", ", sets)), params);
    }

    @Override
    public void recycleBusinessSnapshotByDataId(List<String> dataIdList, int category) {
        // Returns early so no statement with an empty IN list is produced.
        if (dataIdList == null || dataIdList.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("category", category);
        // f_flag is 1 only for category 99 and 0 for every other category; e.g. 99 gives 1 and 3
        // gives 0.
        params.put("flag", category == 99 ? 1 : 0);
        // NamedParameterJdbcTemplate expands the list into one placeholder per id for the IN
        // clause.
        params.put("dataIds", dataIdList);
        namedParameterJdbcTemplate.update(String.format("update %s set category = :category, f_flag = :flag where f_dataid in (:dataIds)",
                getBusinessSnapshotCatTable()), params);
    }

    @Override
    public void deleteBusinessSnapshotByDataId(List<String> dataIdList) {
        if (dataIdList == null || dataIdList.isEmpty()) {
            return;
        }
        // Uses the same IN-list expansion as the recycle update, but removes the catalog rows
        // instead of recategorising them.
        namedParameterJdbcTemplate.update(String.format("delete from %s where f_dataid in (:dataIds)", getBusinessSnapshotCatTable()),
                Map.of("dataIds", dataIdList));
    }

    private String getBusinessSnapshotCatTable() {
        // Yields "GWMD_tbimg_businesssnapshot_CAT". The same text serves as the SQL table name and
        // as the name inside the catalog dataset id.
        return String.format("GWMD_%s_CAT", BUSINESS_SNAPSHOT_DATASET_NAME);
    }
}
