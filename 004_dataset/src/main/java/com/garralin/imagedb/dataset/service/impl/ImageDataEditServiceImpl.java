/*
 * Edits, soft-deletes, restores and permanently deletes records in image datasets, and hands any
 * dataset id without an ImgDataset row back to the generic datum edit logic in the superclass.
 * Attribute edits go through editImageData, which filters the incoming values against the
 * dataset's datum type field model before writing them to the geodatabase. Whitelisted system
 * fields are also copied to the business snapshot, and a field update event is published for them.
 * Deletion first sets an f_flag value and records the object in the recycle service through
 * updateImageFlag, and deleteImageData later removes the rows, recycle records and files for good.
 * Each geodatabase step opens its own workspace and closes it in a finally block, and the render
 * index caches are reloaded after changes.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseEditService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.service.impl.DatumDatabaseEditServiceImpl;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgDatasetDao;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.event.ImageDataAfterDeleteEvent;
import com.garralin.imagedb.dataset.event.ImageDatasetFieldValueAfterUpdateEvent;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.garralin.imagedb.dataset.util.ImageDatasetRenderUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 影像数据编辑
 */
@Service
@Primary
public class ImageDataEditServiceImpl extends DatumDatabaseEditServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(ImageDataEditServiceImpl.class);

    @Resource
    private DatumDatabaseService datumDatabaseService;

    @Resource
    private ImageDatasetService imageDatasetService;

    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private ImageRecycleService imageRecycleService;

    @Resource
    private FileDataService fileDataService;

    @Resource
    private RenderIndexService renderIndexService;

    @Resource
    private GeoDatabaseEditService geoDatabaseEditService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    /**
     * Lookup by primary key on this DAO decides, in each overridden method, whether a dataset is
     * handled here or by the superclass.
     */
    @Resource
    private ImgDatasetDao imgDatasetDao;

    /**
     * Publishes ImageDataAfterDeleteEvent after a permanent delete and
     * ImageDatasetFieldValueAfterUpdateEvent after system fields change.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Image datasets are edited through editImageData instead of the generic path, so the field
     * model rules and snapshot sync apply. The image branch always returns true, and any rejection
     * surfaces as an exception.
     */
    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO) {
        ImgDataset imgDataset = imgDatasetDao.selectByPrimaryKey(geoDataEditDTO.getDatasetId());
        if(imgDataset == null){
            return super.updateData(geoDataEditDTO);
        }
        DatumDatasetDTO datasetDTO = datumDatabaseService.getDatasetDetail(geoDataEditDTO.getDatasetId());
        // The object id is passed as a string because editImageData builds its own GeoDataEditDTO,
        // aimed at the underlying geo dataset.
        editImageData(datasetDTO,geoDataEditDTO.getObjectId().toString(), geoDataEditDTO.getData());
        return true;
    }

    /**
     * For image datasets a single delete only moves the record to the recycle bin, and
     * updateRenderIndex is passed on only in the superclass call. In the image branch the render
     * caches are reloaded inside updateImageFlag.
     */
    @Override
    public boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex) {
        ImgDataset imgDataset = imgDatasetDao.selectByPrimaryKey(datasetId);
        if(imgDataset == null){
            return super.deleteData(datasetId, objectId, updateRenderIndex);
        }
        recycleImageData(datasetId, objectId);
        return true;
    }

    @Override
    @SneakyThrows
    public long batchUpdateDataByFilter(DataBatchUpdateDTO dataBatchUpdateDTO) {
        // These assertions run before the image-dataset lookup, so both fields are required even
        // when the call ends up in the superclass.
        Assert.notNull(dataBatchUpdateDTO.getUpdateField(), "更新字段不能为空！");
        Assert.notNull(dataBatchUpdateDTO.getUpdateValueScript(), "更新语句不能为空！");
        ImgDataset imgDataset = imgDatasetDao.selectByPrimaryKey(dataBatchUpdateDTO.getDatasetId());
        if(imgDataset == null){
            return super.batchUpdateDataByFilter(dataBatchUpdateDTO);
        }

        DatumDatasetDTO datasetDTO = datumDatabaseService.getDatasetDetail(dataBatchUpdateDTO.getDatasetId());
        Assert.notNull(datasetDTO, "文件数据集不存在！");
        String geoDatasetId = datasetDTO.getGeoDatasetId();
        // The geo dataset id is split into the data source key, dataset type and table name that
        // the steps below use.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
        QueryFilterBasicDTO qf = new QueryFilterBasicDTO();
        qf.setCondition(dataBatchUpdateDTO.getCondition());
        qf.setFields(dataBatchUpdateDTO.getUpdateValueScript());
        // Validation of the condition and value script runs before the workspace is opened.
        GeoTableQueryCheckUtil.checkTableSingleQuery(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), qf);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        ICursor cursor = null;
        try {
            ITable table = null;
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            // The same three dataset types are accepted as in deleteDataByFilter. Any other type
            // raises an exception, and the finally block still closes the workspace.
            switch (datasetType) {
                case FeatureClass:
                    table = (ITable) workspace.openFeatureClass(datasetNameInfo.getName());
                    break;
                case Table:
                    table = workspace.openTable(datasetNameInfo.getName());
                    break;
                case MosaicDataset:
                    IMosaicDataset mosaicDataset = workspace.openMosaicDataset(datasetNameInfo.getName());
                    Assert.notNull(mosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");
                    //影像镶嵌数据集取编目图层
                    table = (ITable) mosaicDataset.getCatalog();
                    break;
                default:
                    throw new RuntimeException("不支持编辑的数据集类型：" + datasetType);
            }
            Assert.notNull(table, datasetNameInfo.getName() + "数据集打开失败！");

            SpatialQueryFilter tbFilter = SpatailQueryUtil.buildFilter(dataBatchUpdateDTO, table);
            // The database computes the new value for each row. For example, with OID field
            // OBJECTID and script upper(f_sensor), the sub-fields become
            // "OBJECTID,(upper(f_sensor)) as value", and the alias is read back below.
            tbFilter.setSubFields(String.format("%s,(%s) as value", table.getOidFieldName(), dataBatchUpdateDTO.getUpdateValueScript()));
            cursor = table.searchRow(tbFilter);
            int num = 0;
            IRow row = cursor.nextRow();
            while (row != null) {
                String oid = row.getObjectId().toString();
                Object value = row.getValue("value");
                Map<String, Object> data = new HashMap<>();
                data.put(dataBatchUpdateDTO.getUpdateField(), value);
                // Each row goes through editImageData separately, so the permission checks, the
                // cloud range check and the snapshot sync all apply per row. An exception ends the
                // loop, and rows handed over before it have already been sent to the edit service.
                editImageData(datasetDTO, oid, data);
                num++;
                row = cursor.nextRow();
            }
            // The count is the number of rows read from the cursor and passed to editImageData.
            return num;
        } finally {
            // The cursor is released before the workspace closes. It stays null if opening the
            // table or building the filter fails.
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }

    }

    @Override
    @SneakyThrows
    public long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO) {
        ImgDataset imgDataset = imgDatasetDao.selectByPrimaryKey(dataBatchDeleteDTO.getDatasetId());
        if(imgDataset == null){
            return super.deleteDataByFilter(dataBatchDeleteDTO);
        }
        // Unlike the batch update, this method takes the geo dataset id straight from the
        // ImgDataset row and does not load the dataset detail.
        String geoDatasetId = imgDataset.getGeoDatasetId();
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
        QueryFilterBasicDTO qf = new QueryFilterBasicDTO();
        qf.setCondition(dataBatchDeleteDTO.getCondition());
        // Only the condition is checked here, because no value script is involved in a delete.
        GeoTableQueryCheckUtil.checkTableSingleQuery(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), qf);

        List<String> objectIdList = new ArrayList<>();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        ICursor cursor = null;
        try {
            ITable table = null;
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            switch (datasetType) {
                case FeatureClass:
                    table = (ITable) workspace.openFeatureClass(datasetNameInfo.getName());
                    break;
                case Table:
                    table = workspace.openTable(datasetNameInfo.getName());
                    break;
                case MosaicDataset:
                    IMosaicDataset mosaicDataset = workspace.openMosaicDataset(datasetNameInfo.getName());
                    Assert.notNull(mosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");
                    table = (ITable) mosaicDataset.getCatalog();
                    break;
                default:
                    throw new RuntimeException("不支持编辑的数据集类型：" + datasetType);
            }
            Assert.notNull(table, datasetNameInfo.getName() + "数据集打开失败！");

            SpatialQueryFilter tbFilter = SpatailQueryUtil.buildFilter(dataBatchDeleteDTO, table);
            // Only the OID column is fetched, since the object ids are all that the recycle step
            // needs.
            tbFilter.setSubFields(table.getOidFieldName());
            cursor = table.searchRow(tbFilter);
            IRow row = cursor.nextRow();
            while (row != null) {
                String oid = row.getObjectId().toString();
                objectIdList.add(oid);
                row = cursor.nextRow();
            }
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        //批量放入回收站
        if (objectIdList.size() > 0) {
            updateImageFlag(dataBatchDeleteDTO.getDatasetId(), objectIdList, 1);
        }
        return objectIdList.size();
    }

    /**
     * A single object is recycled by wrapping it in a one-element list with flag 1, which
     * updateImageFlag turns into a recycle record and category 99.
     */
    public void recycleImageData(String datasetId, String objectId) {
        List<String> objectIdList = new ArrayList<>();
        objectIdList.add(objectId);
        updateImageFlag(datasetId, objectIdList, 1);
    }

    /**
     * Flag 0 clears the recycle record for each matched feature and sets category back to 1. A
     * null or empty list does nothing.
     */
    public void restoreImageData(String datasetId, List<String> objectIdList) {
        if(objectIdList == null || objectIdList.size() == 0){
            return;
        }
        updateImageFlag(datasetId, objectIdList, 0);
    }

    /**
     * Permanent deletion is driven by recycle records. Data ids come from ImgRecycle entries, so
     * any object id without a recycle entry is skipped without notice.
     */
    public void deleteImageData(String datasetId, List<String> objectIdList, Boolean deleteFile) {
        if(objectIdList == null || objectIdList.size() == 0){
            return;
        }
        List<ImgRecycle> imgRecycleList = imageRecycleService.queryByDatasetObjectIdList(datasetId, objectIdList);
        if(imgRecycleList.size() == 0){
            log.error("回收站未查询到需要删除的数据：" + String.join(",", objectIdList));
            return;
        }

        // If the dataset row is gone, the method returns and the recycle records found above are
        // left in place.
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        if(imgDataset == null){
            return;
        }
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(imgDataset.getGeoDatasetId());
        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(imgDataset.getImageDatasetType());
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(nameInfo.getType());
        DataSourceDTO targetDatabase = dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);

        List<String> dataIdList = ListUtil.convertAll(imgRecycleList, ImgRecycle::getDataId);
        // One equality term is built per data id and joined with or. For example, ids a and b give
        // "F_DATAID = 'a' or F_DATAID = 'b'", and the same filter is reused on every table below.
        List<String> filters = ListUtil.convertAll(dataIdList,f -> String.format("%s = %s", "F_DATAID", quoteLiteral(f)));
        String filter = String.join(" or ", filters);
        try{
            // Which tables are purged depends on the image dataset type. Types not listed delete
            // nothing from the geodatabase, but still go on to the recycle, event and file steps
            // after the switch.
            switch (imageDatasetType){
                //原始影像、经处理影像，快拍切片表，中心点覆盖度 快拍数据
                case ProcessedImageDataset:
                case OriginalImageDataset:
                    //镶嵌数据集，删除记录直接会删除镶嵌数据集目录库中的影像
                    if(datasetType == DatasetTypeEnum.MosaicDataset){
                        String sql = String.format("delete from GWMD_%s_CAT where %s", nameInfo.getShortName(), filter);
                        workspace.excuteSql(sql);
                    }else if(datasetType == DatasetTypeEnum.FeatureClass){
                        String sql = String.format("delete from %s where %s", nameInfo.getShortName(), filter);
                        workspace.excuteSql(sql);
                        String snapshotDatasetName = imageDatasetService.getSnapshotDatasetName(nameInfo.getShortName());
                        sql = String.format("delete from GWMD_%s_CAT where %s", snapshotDatasetName, filter);
                        workspace.excuteSql(sql);
                    }
                    // Business snapshot rows for the same data ids are removed, and then the
                    // render caches are reloaded.
                    imageDatasetService.deleteBusinessSnapshotByDataId(dataIdList);
                    reloadSnapshotRender(datasetId);
                    break;
                //样本切片，样本影像
                case TileSampleImageDataset:
                case ImageSampleImageDataset:
                    String sql = String.format("delete from %s where %s", nameInfo.getShortName(), filter);
                    workspace.excuteSql(sql);
                    DatasetRenderDTO datasetRender = dataSourceManager.getDatasetRender(imgDataset.getGeoDatasetId());
                    if(datasetRender != null){
                        renderIndexService.reloadRenderIndexCache(datasetRender);
                    }
                    //删除子数据集对应的数据
                    if(imgDataset.getSubDatasetIds() != null && imgDataset.getSubDatasetIds().size() > 0){
                        for (String subDatasetId : imgDataset.getSubDatasetIds().values()) {
                            DatasetNameInfo subNameInfo = DatasetUtil.getDatasetNameInfo(subDatasetId);
                            String tableName = subNameInfo.getShortName();
                            if(subNameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()){
                                tableName = String.format("GWMD_%s_CAT", subNameInfo.getShortName());
                            }
                            String deleteSql = String.format("delete from %s where %s", tableName, filter);
                            workspace.excuteSql(deleteSql);
                            DatasetRenderDTO subDatasetRender = dataSourceManager.getDatasetRender(subDatasetId);
                            if(subDatasetRender != null){
                                renderIndexService.reloadRenderIndexCache(subDatasetRender);
                            }
                        }
                    }
                    // Sample rows are also removed from tb_sample_data in the business snapshot
                    // database, which has its own connection.
                    deleteSampleTable(filter);

                    break;
                default:
                    break;
            }
        }finally {
            // The geodatabase workspace is closed before recycle records, events and files are
            // handled, so those steps run even if later file work fails.
            workspace.close();
        }
        // Recycle entries are removed only after the geodatabase deletes have finished without an
        // exception.
        imageRecycleService.deleteImageRecycleByDataIdList(dataIdList);
        //发布删除业务数据事件
        applicationEventPublisher.publishEvent(new ImageDataAfterDeleteEvent(this, dataIdList, null, null));
        for (String dataId: dataIdList){
            // Each data id has its own try/catch, so a failure on one file record is logged and
            // the loop moves on to the rest.
            try{
                if(deleteFile){
                    DmFileData dmFileData = fileDataService.getFileData(dataId);
                    String serviceUrl = "";
                    // Files held on a server are addressed relative to that server data source's
                    // URL. Otherwise serviceUrl stays empty and each file location is used as
                    // given.
                    if(dmFileData.getIsOnServer() != null
                            && dmFileData.getIsOnServer().intValue() == ConstantsValue.TRUE_VALUE.intValue()){
                        String serverId = dmFileData.getServerId();
                        DataSourceDTO serverDataSource = dataSourceManager.getDataSourceDetail(serverId);
                        serviceUrl = serverDataSource.getUrl();
                    }

                    List<String> emptyDirPathList = new ArrayList<>();
                    List<FileDataUnit> dataUnitList = JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);
                    for(FileDataUnit dataUnit : dataUnitList){
                        // The base URL and file location are joined, and backslashes are turned
                        // into forward slashes. For example, an empty base and "img\\a.tif" give
                        // "img/a.tif".
                        String filePath = Paths.get(serviceUrl, dataUnit.getFileLocation()).toString().replace("\\", "/");
                        String fileSourcePath = dataUnit.getFileSourceLocation().replace("\\", "/");
                        // Only catalog units that carry a server id are removed from disk. The
                        // others are left alone, and only their file data record is dropped below.
                        if(StringUtil.isNotEmpty(dataUnit.getServerId())){
                            File file = new File(filePath);
                            // Plain files are deleted, and folders marked FolderWithChildren are
                            // removed recursively. Any other path is queued so it can be removed
                            // later, after files inside it may have been deleted in this loop.
                            if(file.isFile()){
                                file.delete();
                            } else if(dataUnit.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren){
                                FileUtil.deleteDir(filePath);
                            }else{
                                emptyDirPathList.add(filePath);
                            }
                        }
                    }
                    for(String emptyPath : emptyDirPathList){
                        File dir = new File(emptyPath);
                        String[] childFiles = dir.list();
                        // A queued directory is removed only when it lists no children. dir.list()
                        // returns null when the path does not exist or is not a directory.
                        if(childFiles == null || childFiles.length == 0){
                            dir.delete();
                        }
                    }
                }
                // The file data record is removed whether or not deleteFile is set.
                fileDataService.deleteFileData(dataId);
            }catch (Exception e){
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 编辑影像数据属性，系统快速查询字段同时更新业务快照
     */
    public void editImageData(DatumDatasetDTO datasetDTO, String objectId, Map<String, Object> data){
        // The datum type model comes from either of the two image dataset DTO types. Any other DTO
        // has no model and is rejected before anything is written.
        ImgDatumTypeDTO datumTypeDTO = null;
        if(datasetDTO instanceof ImageGeoDatasetDTO){
            datumTypeDTO = ((ImageGeoDatasetDTO) datasetDTO).getDatumTypeModel();
        } else if (datasetDTO instanceof ImageMosaicDatasetDTO) {
            datumTypeDTO = ((ImageMosaicDatasetDTO) datasetDTO).getDatumTypeModel();
        }
        if(datumTypeDTO == null){
            throw new RuntimeException("只允许编辑影像数据集！");
        }
        List<ImgDatumTypeFieldDTO> fields = datumTypeDTO.getFields();
        // canEditData collects every accepted value for the geodatabase write. sysCanEditData
        // holds only the whitelisted system fields that also go to the business snapshot.
        Map<String, Object> canEditData = new HashMap<>(0);
        Map<String, Object> sysCanEditData = new HashMap<>(0);
        for (String fieldName : data.keySet()) {
            // The cloud check runs before the field lookup, so it applies even when f_cloud is not
            // editable. The range is inclusive: "100" passes and "100.5" throws. A non-numeric
            // string fails in Double.parseDouble.
            if(fieldName.equalsIgnoreCase("f_cloud")){
                if(data.get(fieldName) != null && StringUtil.isNotEmpty(data.get(fieldName).toString())){
                    String cloud = data.get(fieldName).toString();
                    if(Double.parseDouble(cloud) < 0 || Double.parseDouble(cloud) > 100){
                        throw new RuntimeException("云量值必须在0-100之间");
                    }
                }
            }
            // Field names are matched case-insensitively. Keys that are not in the model are
            // dropped silently.
            ImgDatumTypeFieldDTO field = ListUtil.find(fields, f -> f.getName().equalsIgnoreCase(fieldName));
            // OID and Shape fields are never written, even when marked editable.
            if (field != null && field.getCanEdit()
                        && field.getFieldType() != FieldType.OID.getValue() && field.getFieldType() != FieldType.Shape.getValue()) {
                Object valueObj = data.get(fieldName);
                // A null or blank value is rejected for a non-nullable field. For a nullable
                // DateTime field it becomes null. For other nullable fields the original value is
                // kept, so a blank text stays blank.
                if (data.get(fieldName) == null || StringUtil.isEmptyOrWhiteSpace(data.get(fieldName).toString())) {
                    if (!field.getNullable()) {
                        throw new RuntimeException(String.format("字段【%s】不允许为空", fieldName));
                    } else {
                        if (field.getFieldType() == FieldType.DateTime.getValue()) {
                            valueObj = null;
                        }
                    }
                }
                // A system field outside the seven listed names is skipped entirely, including the
                // geodatabase write. A listed one is written to the geodatabase and also queued
                // for the snapshot.
                if (field.getSystemField()) {
                    if(!"f_satellite".equalsIgnoreCase(fieldName) && !"f_sensor".equalsIgnoreCase(fieldName)
                            && !"f_product_time".equalsIgnoreCase(fieldName) && !"f_cloud".equalsIgnoreCase(fieldName)
                            && !"f_classification".equalsIgnoreCase(fieldName) && !"f_time".equalsIgnoreCase(fieldName)
                            && !"f_resolution".equalsIgnoreCase(fieldName)) {
                        continue;
                    }
                    sysCanEditData.put(fieldName, valueObj);
                }
                canEditData.put(fieldName,valueObj);
            }
        }
        GeoDataEditDTO editDTO = new GeoDataEditDTO();
        // The edit targets the geo dataset id, not the datum dataset id, and it is sent even when
        // no field was accepted.
        editDTO.setDatasetId(datasetDTO.getGeoDatasetId());
        editDTO.setObjectId(objectId);
        editDTO.setData(canEditData);
        geoDatabaseEditService.updateData(editDTO);
        //若修改 快速查询字段则同时修改 快照
        if(sysCanEditData.size() > 0){
            // The data id is read back by object id after the write. If no row is returned, the
            // snapshot is not synced.
            DataQueryResult queryResult = geoDatabaseService.queryByObjectId(datasetDTO.getGeoDatasetId(), objectId, "F_DATAID", false);
            if(queryResult.getData() != null && queryResult.getData().size() > 0){
                Map<String, Object> attributes = queryResult.getData().get(0).getAttributes();
                String dataId = attributes.get("F_DATAID").toString();
                updateImageDataSysFields(dataId, sysCanEditData);
            }
        }
    }

    /**
     * 更新影像数据的系统字段，同步业务快照并发布字段更新事件
     */
    private void updateImageDataSysFields(String dataId, Map<String, Object> sysCanEditData){
        //更新 业务快照库 快照数据
        imageDatasetService.updateBusinessSnapshotByDataId(dataId, sysCanEditData);
        // The event is published after the snapshot update and carries the same map of system
        // field values.
        applicationEventPublisher.publishEvent(new ImageDatasetFieldValueAfterUpdateEvent(this, dataId, sysCanEditData));
    }

    /**
     * 更新影像数据是否回收的标志，同时根据数据集类型决定是否更新快照的标志
     */
    private void updateImageFlag(String datasetId, List<String> objectIdList, int flag){
        // Flag 1 recycles and flag 0 restores. An empty list or a missing dataset returns before
        // any workspace is opened.
        if(objectIdList == null || objectIdList.size() == 0){
            return;
        }
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        if(imgDataset == null){
            return;
        }
        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(imgDataset.getImageDatasetType());

        // The category goes with the flag: flag 1 gives 99, and any other flag, such as 0 on
        // restore, gives 1. It is written to mosaic catalogs and snapshots.
        int category = 1;
        if(flag == 1){
            category = 99;
        }
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(imgDataset.getGeoDatasetId());
        DataSourceDTO targetDatabase = dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
        IFeatureCursor updateCursor = null;
        IFeatureCursor snapshotUpdateCursor = null;
        IFeatureClass featureClass = null;
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(nameInfo.getType());
        try {
            // Only mosaic catalogs and feature classes can carry the flag. Any other type leaves
            // featureClass null and returns early, and the finally block still closes the
            // workspace.
            if (datasetType == DatasetTypeEnum.MosaicDataset) {
                IMosaicDataset mosaicDataset = workspace.openMosaicDataset(nameInfo.getShortName());
                featureClass = mosaicDataset.getCatalog();
            } else if (datasetType == DatasetTypeEnum.FeatureClass) {
                featureClass = workspace.openFeatureClass(nameInfo.getShortName());
            }
            if(featureClass == null){
                return;
            }
            // On first use, the f_flag column is added with an index, and the dataset's vector
            // render index is dropped and rebuilt so that rendering can see the new field.
            int flagFieldIndex = featureClass.getFields().findFieldIndex("f_flag");
            if(flagFieldIndex < 0){
                featureClass.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
                createGeoDatasetIndex(((ITable)featureClass), "f_flag");
                //重建渲染索引
                renderIndexService.deleteDatasetRender(imgDataset.getGeoDatasetId());
                // The service name is the pinyin form of the table name, cut to its first 60
                // characters. A 75-character result keeps characters 0 to 59.
                String serviceName = PinyinUtil.convertToPinYin(nameInfo.getShortName());
                if(serviceName.length() > 60){
                    serviceName = serviceName.substring(0, 60);
                }
                VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                serviceCreateDTO.setServiceName(serviceName);
                serviceCreateDTO.setDatasetId(imgDataset.getGeoDatasetId());
                String styleJsonStr = ImageDatasetRenderUtil.getImageDatasetVTileRender(serviceCreateDTO.getServiceName(),
                        featureClass.getFeatureType().getValue(), featureClass.getSpatialReferenceSystem());
                serviceCreateDTO.setStyleJson(styleJsonStr);
                renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            }
            List<String> dataIdList = new ArrayList<>();
            IQueryFilter filter = new QueryFilter();
            String oidFiledName = featureClass.getOidFieldName();
            // Object ids are matched on the OID field as quoted literals and joined with or.
            List<String> filterList = ListUtil.convertAll(objectIdList, f -> String.format("%s = %s", oidFiledName, quoteLiteral(f)));
            filter.setWhereClause(String.join(" or ", filterList));
            updateCursor = featureClass.updateFeature(filter);
            IFeature feature = null;
            while ((feature = updateCursor.nextFeature()) != null) {
                feature.setValue("f_flag", flag);
                if (datasetType == DatasetTypeEnum.MosaicDataset) {
                    feature.setValue("category", category);
                }
                // Features without F_DATAID still get the flag, but they get no recycle record and
                // play no part in the snapshot updates below.
                Object dataIdObj = feature.getValue("F_DATAID");
                if (dataIdObj != null) {
                    String dataId = dataIdObj.toString();
                    dataIdList.add(dataId);
                    if (flag == 1) {
                        imageRecycleService.addImageToRecycle(dataId, feature.getObjectId().toString(), datasetId);
                    } else if (flag == 0) {
                        imageRecycleService.deleteImageRecycleByDataId(dataId);
                    }
                }
                updateCursor.updateFeature(feature);
            }
            updateCursor.release();
            // With no data ids, the method returns inside try, so the workspace is closed but the
            // render reload at the end is skipped.
            if(dataIdList.size() == 0){
                return;
            }

            // A feature class also keeps a snapshot mosaic dataset, and the catalog rows there
            // with the same data ids get the new category. If that mosaic dataset is missing, this
            // step is skipped.
            if(datasetType == DatasetTypeEnum.FeatureClass){
                IQueryFilter snapshotFilter = new QueryFilter();
                List<String> dataIdFilterList = ListUtil.convertAll(dataIdList, f -> String.format("%s = %s", "F_DATAID", quoteLiteral(f)));
                snapshotFilter.setWhereClause(StringUtil.join(" or ", dataIdFilterList));
                String snapshotDatasetName = imageDatasetService.getSnapshotDatasetName(nameInfo.getShortName());
                IMosaicDataset mosaicDataset = workspace.openMosaicDataset(snapshotDatasetName);
                if(mosaicDataset != null) {
                    snapshotUpdateCursor = mosaicDataset.getCatalog().updateFeature(snapshotFilter);
                    IFeature snapshotFeature = null;
                    while ((snapshotFeature = snapshotUpdateCursor.nextFeature()) != null) {
                        snapshotFeature.setValue("category", category);
                        snapshotUpdateCursor.updateFeature(snapshotFeature);
                    }
                    snapshotUpdateCursor.release();
                }
            }
            // Original and processed images move their business snapshots with the category.
            // Sample types flag their sub-datasets and tb_sample_data with the same data id
            // filter.
            switch (imageDatasetType) {
                case ProcessedImageDataset:
                case OriginalImageDataset:
                    imageDatasetService.recycleBusinessSnapshotByDataId(dataIdList, category);
                    break;
                case TileSampleImageDataset:
                case ImageSampleImageDataset:
                    List<String> dataIdFilterList = ListUtil.convertAll(dataIdList, f -> String.format("%s = %s", "F_DATAID", quoteLiteral(f)));
                    recycleImageSampleSubDataset(imgDataset.getSubDatasetIds(), StringUtil.join(" or ", dataIdFilterList), flag);
                    recycleSampleTable(StringUtil.join(" or ", dataIdFilterList), flag);
                    break;
                default:
                    break;
            }
        } finally {
            if (updateCursor != null) {
                updateCursor.release();
            }
            if (snapshotUpdateCursor != null) {
                snapshotUpdateCursor.release();
            }
            workspace.close();
        }
        // The render caches are reloaded only after the workspace is closed, and only when at
        // least one data id was found.
        reloadSnapshotRender(datasetId);
    }

    /**
     * The value is wrapped in single quotes and each embedded quote is doubled. For example, a'b
     * becomes 'a''b', and a null value becomes 'null' through String.valueOf.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * The rows are deleted in the business snapshot database, so tb_sample_data there must have
     * the F_DATAID column that the filter names.
     */
    private void deleteSampleTable(String dataIdsFilter){

        DataSourceDTO businessDatabase = imageDatasetService.getBusinessSnapshotDataSource();
        String sql = String.format("delete from %s where %s",
                "tb_sample_data", dataIdsFilter);

        IFeatureWorkspace businessWorkspace = GeoDatabaseUtil.openGeoDatabase(businessDatabase);
        try {
            businessWorkspace.excuteSql(sql);
        } finally {
            if (businessWorkspace != null) {
                businessWorkspace.close();
            }
        }
    }

    /**
     * 更新样本切片数据的回收状态
     */
    private void recycleSampleTable(String dataIdsFilter, int flag){
        DataSourceDTO businessDatabase = imageDatasetService.getBusinessSnapshotDataSource();
        // For example, flag 1 and data id x give "update tb_sample_data set f_flag = 1 where
        // F_DATAID = 'x'".
        String sql = String.format("update %s set %s = %s where %s",
                "tb_sample_data", "f_flag", flag, dataIdsFilter);

        IFeatureWorkspace businessWorkspace = GeoDatabaseUtil.openGeoDatabase(businessDatabase);
        try {
            businessWorkspace.excuteSql(sql);
        }finally {
            if (businessWorkspace != null){
                businessWorkspace.close();
            }
        }

    }

    /**
     * 更新样本影像关联数据集数据的回收状态
     */
    private void recycleImageSampleSubDataset(Map<String, String> subDatasetIdMap, String dataIdsFilter, int flag){
        // A null or empty map does nothing. All sub-datasets are updated through one workspace,
        // opened on the data source of the first id, so they are expected to share that data
        // source.
        if(subDatasetIdMap != null && subDatasetIdMap.size() > 0){
            List<String> subDatasetIdList = new ArrayList<>();
            subDatasetIdMap.forEach((k, v) -> subDatasetIdList.add(v));

            int category = 1;
            if(flag == 1){
                category = 99;
            }

            String dsKey = DatasetUtil.getDatasetNameInfo(subDatasetIdList.get(0)).getDsKey();
            DataSourceDTO targetDatabase = dataSourceManager.getGeoDatabaseDetail(dsKey);
            IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
            try {
                for (String subDatasetId: subDatasetIdList) {
                    DatasetNameInfo subNameInfo = DatasetUtil.getDatasetNameInfo(subDatasetId);

                    IFeatureClass featureClass = null;
                    String tableName = subNameInfo.getShortName();
                    // The plain feature-class update is built first. For a mosaic type it is
                    // replaced by an update of the catalog table that also sets category, which is
                    // 99 for flag 1 and 1 otherwise.
                    String sql = String.format("update %s set %s = %s where %s",
                            tableName, "f_flag", flag, dataIdsFilter);
                    if(subNameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()){
                        IMosaicDataset mosaicDataset = workspace.openMosaicDataset(subNameInfo.getShortName());
                        tableName = mosaicDataset.getCatalog().getName();
                        featureClass = mosaicDataset.getCatalog();
                        sql = String.format("update %s set %s = %s, category = %s where %s",
                                tableName, "f_flag", flag, category, dataIdsFilter);
                    }else{
                        featureClass = workspace.openFeatureClass(tableName);
                    }
                    // The f_flag column must exist before the update runs, so it is added here
                    // when missing, together with its index and a rebuilt render index for that
                    // sub-dataset.
                    int flagFieldIndex = featureClass.getFields().findFieldIndex("f_flag");
                    if(flagFieldIndex < 0){
                        featureClass.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
                        createGeoDatasetIndex(((ITable)featureClass), "f_flag");
                        //重建渲染索引
                        renderIndexService.deleteDatasetRender(subDatasetId);
                        String serviceName = PinyinUtil.convertToPinYin(subNameInfo.getShortName());
                        if(serviceName.length() > 60){
                            serviceName = serviceName.substring(0, 60);
                        }
                        VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                        serviceCreateDTO.setServiceName(serviceName);
                        serviceCreateDTO.setDatasetId(subDatasetId);
                        String styleJsonStr = ImageDatasetRenderUtil.getImageDatasetVTileRender(serviceCreateDTO.getServiceName(),
                                featureClass.getFeatureType().getValue(), featureClass.getSpatialReferenceSystem());
                        serviceCreateDTO.setStyleJson(styleJsonStr);
                        renderIndexService.createVectorRenderIndex(serviceCreateDTO);
                    }
                    // The update runs once per sub-dataset, and that sub-dataset's render cache is
                    // reloaded if a render is registered.
                    workspace.excuteSql(sql);
                    DatasetRenderDTO snapshotDatasetRender = dataSourceManager.getDatasetRender(subDatasetId);
                    if (snapshotDatasetRender != null) {
                        renderIndexService.reloadRenderIndexCache(snapshotDatasetRender);
                    }
                }
            } finally {
                workspace.close();
            }
        }
    }

    /**
     * Every failure is caught and logged, so a render reload problem never fails the delete or
     * restore that called it.
     */
    private void reloadSnapshotRender(String datasetId){
        try{
            ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(imgDataset.getGeoDatasetId());
            DatasetRenderDTO imageDatasetRender = dataSourceManager.getDatasetRender(imgDataset.getGeoDatasetId());
            if(imageDatasetRender != null){
                renderIndexService.reloadRenderIndexCache(imageDatasetRender);
            }
            if(nameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()){
                // For a mosaic dataset, the id of its catalog feature class is built from the data
                // source key and the name public.GWMD_<shortName>_CAT, so that catalog's render
                // can also be reloaded.
                String catDatasetId = DatasetUtil.getDatasetId(nameInfo.getDsKey(), DatasetTypeEnum.FeatureClass, "public." + String.format("GWMD_%s_CAT", nameInfo.getShortName()));
                DatasetRenderDTO imageCatDatasetRender = dataSourceManager.getDatasetRender(catDatasetId);
                if(imageCatDatasetRender != null){
                    renderIndexService.reloadRenderIndexCache(imageCatDatasetRender);
                }
            }else if(nameInfo.getType() == DatasetTypeEnum.FeatureClass.getValue()){
                DatasetRenderDTO snapshotDatasetRender = dataSourceManager.getDatasetRender(imageDatasetService.getSnapshotDatasetId(imgDataset.getGeoDatasetId()));
                if(snapshotDatasetRender != null){
                    renderIndexService.reloadRenderIndexCache(snapshotDatasetRender);
                }
            }
            // The business snapshot dataset and its catalog are reloaded on every call, whatever
            // the dataset type.
            DatasetRenderDTO businessSnapshotDatasetRender = dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId());
            if(businessSnapshotDatasetRender != null){
                renderIndexService.reloadRenderIndexCache(businessSnapshotDatasetRender);
            }
            DatasetRenderDTO businessSnapshotCatDatasetRender = dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotCatDatasetId());
            if(businessSnapshotCatDatasetRender != null){
                renderIndexService.reloadRenderIndexCache(businessSnapshotCatDatasetRender);
            }

        }catch (Exception e){
            log.error("重建渲染索引失败！" + e.getMessage());
        }
    }

    private boolean createGeoDatasetIndex(ITable targetTale, String fieldName){
        try{
            // An existing index is looked up in PostgreSQL's pg_indexes by the lowercased name
            // <table>_<field>_idx. PostgreSQL stores unquoted identifiers in lowercase, so the
            // name created below is found on the next call.
            Map<String, Object> frameIndexResult = targetTale.getWorkspace().queryOne(
                    String.format("select * from pg_indexes where indexname = '%s_%s_idx'", targetTale.getName().toLowerCase(), fieldName.toLowerCase()));
            if (frameIndexResult == null || frameIndexResult.size() == 0){
                // For example, table Img and field f_flag give "create index Img_f_flag_idx on
                // Img(f_flag)".
                String frameSql = String.format("create index %s_%s_idx on %s(%s)", targetTale.getName(), fieldName, targetTale.getName(), fieldName);
                targetTale.getWorkspace().excuteSql(frameSql);
            }
            return true;
        }catch (Exception e){
            log.error(targetTale.getName() + "." + fieldName + " 索引创建失败", e);
            return false;
        }
    }
}
