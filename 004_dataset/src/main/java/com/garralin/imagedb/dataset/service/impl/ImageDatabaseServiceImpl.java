/*
 * Creates image datasets from an image type model. The model's image type decides which spatial
 * datasets are built in the data source's spatial database: a feature class plus snapshot mosaic,
 * a single mosaic, or a sample feature class with sub-datasets. The result is then registered as a
 * datum dataset and recorded in an ImgDataset row linking the ids. Snapshot folder listing and
 * path repair both go through withSnapshotMosaic and walk the mosaic catalog's urihash paths.
 * Render style, recycle and edit calls hand off to the shared data source services. Each method
 * that opens a workspace closes it in a finally block.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseEditService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgDatasetDao;
import com.garralin.imagedb.dataset.dto.ImageDatasetCreateDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.SnapshotPathRepairDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatabaseService;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 影像数据集管理服务实现：按影像类型模型创建空间数据集并登记为基准数据集
 */
@Service
public class ImageDatabaseServiceImpl implements ImageDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(ImageDatabaseServiceImpl.class);

    /**
     * 默认空间参考（CGCS2000）
     */
    private static final int DEFAULT_SRID = 4490;

    @Resource
    private ImgDatumTypeService imgDatumTypeService;
    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private DatumDatabaseEditService datumDatabaseEditService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private RenderIndexService renderIndexService;
    @Resource
    private ImgDatasetDao imgDatasetDao;

    @Override
    public String createImageDataset(ImageDatasetCreateDTO createDTO) {
        // The model detail is cast to ImgDatumTypeDTO, since its fields, feature type and sub
        // types drive everything built below.
        ImgDatumTypeDTO datumType = (ImgDatumTypeDTO) imgDatumTypeService.getDetail(createDTO.getDatumTypeModelId());
        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(datumType.getImageType());
        // An image type code that maps to no enum value fails here, before any workspace is
        // opened.
        Assert.notNull(imageDatasetType, "不支持的影像类型：" + datumType.getImageType());
        DataSourceDTO dataSource = dataSourceManager.getDataSourceDetail(createDTO.getDsKey());
        // The data source must be a datum database; its spatial database is where the datasets are
        // created.
        DataSourceDTO geoDatabase = ((DatumDatabaseDTO) dataSource).getGeoDatabase();
        // Null, zero or negative srid falls back to DEFAULT_SRID: null, 0 and -1 all give 4490,
        // while 3857 is kept.
        int srid = createDTO.getSrid() == null || createDTO.getSrid() <= 0 ? DEFAULT_SRID : createDTO.getSrid();
        String name = createDTO.getName();

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(geoDatabase);
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            // Makes sure the business snapshot mosaic exists before any dataset is created; it
            // opens and closes its own workspace, and a repeat call does nothing.
            createBusinessSnapshot();
            String geoDatasetId;
            // Stays GeoDatumDataset for every type except processed images, which switch to the
            // mosaic kind.
            DatumDatasetTypeEnum datumDatasetType = DatumDatasetTypeEnum.GeoDatumDataset;
            // Stays null unless a sample type fills it, and is stored as such in the ImgDataset
            // row.
            Map<String, String> subDatasetIds = null;
            FeatureType featureType = FeatureType.getByValue(datumType.getFeatureType());
            switch (imageDatasetType) {
                case OriginalImageDataset:
                    //原始影像：要素类 + 快视图镶嵌数据集
                    workspace.createFeatureClass(name, buildFields(datumType.getFields(), srid), featureType, "shape", null);
                    // The snapshot mosaic gets the name derived from the dataset name and only the
                    // snapshot fields; the registered spatial id still points to the feature
                    // class.
                    workspace.createMosaicDataset(imageDatasetService.getSnapshotDatasetName(name), srid, buildSnapshotFields());
                    geoDatasetId = DatasetUtil.getDatasetId(geoDatabase.getKey(), DatasetTypeEnum.FeatureClass, name);
                    break;
                case ProcessedImageDataset:
                    //成果影像：镶嵌数据集
                    workspace.createMosaicDataset(name, srid, buildFields(datumType.getFields(), null));
                    geoDatasetId = DatasetUtil.getDatasetId(geoDatabase.getKey(), DatasetTypeEnum.MosaicDataset, name);
                    datumDatasetType = DatumDatasetTypeEnum.GeoMosaicDatumDataset;
                    break;
                case ImageSampleImageDataset:
                case TileSampleImageDataset:
                    //样本：要素类，子影像类型各建一个要素类，成果影像子类型（样本影像）建镶嵌数据集
                    workspace.createFeatureClass(name, buildFields(datumType.getFields(), srid), featureType, "shape", null);
                    geoDatasetId = DatasetUtil.getDatasetId(geoDatabase.getKey(), DatasetTypeEnum.FeatureClass, name);
                    subDatasetIds = new HashMap<>();
                    if (datumType.getSubDatumTypes() != null) {
                        for (ImgDatumTypeDTO subDatumType : datumType.getSubDatumTypes()) {
                            // Each sub-dataset is named dataset name, underscore, sub type name,
                            // e.g. "S1" and "img" give "S1_img", and is stored in the map under
                            // the sub type name alone.
                            String subName = name + "_" + subDatumType.getName();
                            // Comparing via Integer.equals makes a null sub image type count as
                            // not processed, so it gets a feature class.
                            if (Integer.valueOf(ImageDatasetTypeEnum.ProcessedImageDataset.getValue()).equals(subDatumType.getImageType())) {
                                workspace.createMosaicDataset(subName, srid, buildFields(subDatumType.getFields(), null));
                                subDatasetIds.put(subDatumType.getName(), DatasetUtil.getDatasetId(geoDatabase.getKey(), DatasetTypeEnum.MosaicDataset, subName));
                                // Skips the feature-class branch for a sub type already built as a
                                // mosaic.
                                continue;
                            }
                            workspace.createFeatureClass(subName, buildFields(subDatumType.getFields(), srid),
                                    FeatureType.getByValue(subDatumType.getFeatureType()), "shape", null);
                            subDatasetIds.put(subDatumType.getName(), DatasetUtil.getDatasetId(geoDatabase.getKey(), DatasetTypeEnum.FeatureClass, subName));
                        }
                    }
                    break;
                default:
                    // Any enum value not handled above is rejected inside the try, so the
                    // workspace is still closed.
                    throw new RuntimeException("不支持的影像类型：" + datumType.getImageType());
            }
            // Registers the new spatial dataset as a datum dataset of the data source; the id
            // returned here is the one callers use from now on.
            String datasetId = datumDatabaseService.createDatumDataset(dataSource.getKey(), name, createDTO.getAliasName(),
                    createDTO.getDesc(), datumDatasetType, geoDatasetId);
            ImgDataset imgDataset = new ImgDataset();
            imgDataset.setDatasetId(datasetId);
            imgDataset.setGeoDatasetId(geoDatasetId);
            imgDataset.setDatumTypeModelId(datumType.getId());
            imgDataset.setImageDatasetType(imageDatasetType.getValue());
            imgDataset.setSubDatasetIds(subDatasetIds);
            // The ImgDataset row is what ImageDatasetService.getImgDataset later reads to map a
            // datum dataset back to its spatial dataset, type and sub-datasets.
            imgDatasetDao.insert(imgDataset);
            return datasetId;
        } finally {
            workspace.close();
        }
    }

    @Override
    public DatasetPageList listImageDataset(String dsKey, List<ImageDatasetTypeEnum> datasetTypes, String keyword, Integer pageIndex, Integer rows) {
        // Null entries are dropped before mapping each enum to its int value, so
        // [OriginalImageDataset, null] becomes a one-element list.
        List<Integer> types = ListUtil.convertAll(ListUtil.findAll(datasetTypes, t -> t != null), ImageDatasetTypeEnum::getValue);
        return datumDatabaseService.listDatumDataset(dsKey, types, keyword, pageIndex, rows);
    }

    @Override
    public List<String> getSnapshotPathList(String datasetId) {
        // A TreeSet removes duplicate folders and sorts them: "/a/x/1.jpg", "/a/x/2.jpg" and
        // "/a/y/3.jpg" give ["/a/x", "/a/y"].
        TreeSet<String> paths = new TreeSet<>();
        withSnapshotMosaic(datasetId, mosaic -> {
            // A null filter is passed so the walk covers the mosaic catalog rows without a
            // condition.
            IFeatureCursor cursor = mosaic.getCatalog().searchFeature(null);
            try {
                IFeature feature;
                while ((feature = cursor.nextFeature()) != null) {
                    Object path = feature.getValue("urihash");
                    // File.getParent returns null for a bare file name such as "a.jpg", and such
                    // rows add no folder.
                    String folder = path == null ? null : new File(path.toString()).getParent();
                    if (folder != null) {
                        paths.add(folder);
                    }
                }
            } finally {
                // The cursor is released before withSnapshotMosaic closes the workspace.
                cursor.release();
            }
        });
        return new ArrayList<>(paths);
    }

    @Override
    public void repairSnapshotPath(List<SnapshotPathRepairDTO> snapshotPathList) {
        for (SnapshotPathRepairDTO repairDTO : snapshotPathList) {
            // Each entry is checked just before its own dataset is updated, so when a later entry
            // fails, earlier ones are already rewritten.
            Assert.isTrue(StringUtil.isNotEmpty(repairDTO.getOldSnapshotPath()) && StringUtil.isNotEmpty(repairDTO.getNewSnapshotPath()),
                    "请指定原快视图路径和现快视图路径！");
            withSnapshotMosaic(repairDTO.getDatasetId(), mosaic -> {
                // An update cursor is used so changed rows can be written back in place while
                // iterating.
                IFeatureCursor cursor = mosaic.getCatalog().updateFeature(null);
                try {
                    IFeature feature;
                    while ((feature = cursor.nextFeature()) != null) {
                        Object path = feature.getValue("urihash");
                        if (path != null && isUnderFolder(path.toString(), repairDTO.getOldSnapshotPath())) {
                            // Swaps the old prefix for the new one and keeps the rest: old
                            // "/old/snap", new "/new/snap" turns "/old/snap/x/a.jpg" into
                            // "/new/snap/x/a.jpg"; separators at the end of either prefix are
                            // copied as given.
                            feature.setValue("urihash", repairDTO.getNewSnapshotPath() + path.toString().substring(repairDTO.getOldSnapshotPath().length()));
                            cursor.updateFeature(feature);
                        }
                    }
                } finally {
                    cursor.release();
                }
            });
        }
    }

    @Override
    public VectorRenderStyleDTO getVectorRenderStyle(String datasetId) {
        return renderIndexService.getVectorRenderStyle(getGeoDatasetId(datasetId));
    }

    @Override
    public void chooseVectorRenderStyle(String datasetId, String styleId) {
        renderIndexService.chooseVectorRenderStyle(getGeoDatasetId(datasetId), styleId);
    }

    @Override
    public void recycleImageData(String datasetId, String objectId) {
        // Delegates the deletion of one row to the shared edit service, with true as its third
        // argument.
        datumDatabaseEditService.deleteData(datasetId, objectId, true);
    }

    @Override
    public void editImageData(String datasetId, String objectId, Map<String, Object> data) {
        // Wraps the changed attribute map with its dataset and object id and lets the shared edit
        // service apply it.
        GeoDataEditDTO editDTO = new GeoDataEditDTO();
        editDTO.setDatasetId(datasetId);
        editDTO.setObjectId(objectId);
        editDTO.setData(data);
        datumDatabaseEditService.updateData(editDTO);
    }

    /**
     * 路径是否为该目录本身或位于该目录下
     */
    private static boolean isUnderFolder(String path, String folder) {
        // With folder "/a/b": "/a/b" and "/a/b/c" match, "/a/bc" does not, and "/c/a/b" fails this
        // first test.
        if (!path.startsWith(folder)) {
            return false;
        }
        // Equal length means the path is the folder itself; a folder ending in a separator needs
        // no further check.
        if (path.length() == folder.length() || folder.endsWith("/") || folder.endsWith("\\")) {
            return true;
        }
        // Reached only when the path is longer than the folder, so this index is in range; the
        // next character must be a separator to avoid partial-name matches.
        char next = path.charAt(folder.length());
        return next == '/' || next == '\\';
    }

    /**
     * 影像数据集的空间数据集标识，非影像数据集原样返回
     */
    private String getGeoDatasetId(String datasetId) {
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        // Ids with no image dataset record are returned unchanged, so the render style calls still
        // work for plain datasets.
        return imgDataset == null ? datasetId : imgDataset.getGeoDatasetId();
    }

    /**
     * 打开影像数据集的快视图镶嵌数据集：原始影像为其快视图镶嵌数据集，成果影像为其自身
     */
    private void withSnapshotMosaic(String datasetId, java.util.function.Consumer<IMosaicDataset> action) {
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        Assert.notNull(imgDataset, "影像数据集不存在：" + datasetId);
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(imgDataset.getGeoDatasetId());
        // A processed image dataset is itself a mosaic and is used directly; for other types the
        // snapshot mosaic name is derived from the short name.
        String mosaicName = nameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()
                ? nameInfo.getShortName() : imageDatasetService.getSnapshotDatasetName(nameInfo.getShortName());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey()));
        Assert.notNull(workspace, "打开空间数据库失败！");
        try {
            IMosaicDataset mosaic = workspace.openMosaicDataset(mosaicName);
            Assert.notNull(mosaic, "快视图镶嵌数据集不存在：" + mosaicName);
            // The action runs while the workspace is open and the workspace is closed right after,
            // so the action must finish its work on the mosaic before returning.
            action.accept(mosaic);
        } finally {
            workspace.close();
        }
    }

    /**
     * 影像类型模型的字段，srid不为空时加几何字段
     */
    private IFields buildFields(List<ImgDatumTypeFieldDTO> modelFields, Integer srid) {
        IFields fields = new Fields();
        // Field order follows the model list, with f_flag and shape appended after it.
        for (ImgDatumTypeFieldDTO modelField : modelFields) {
            FieldType fieldType = FieldType.getByValue(modelField.getFieldType());
            // OID, Shape and Unknown model fields are not created here; the only geometry field is
            // the one appended below when srid is given.
            if (fieldType == FieldType.OID || fieldType == FieldType.Shape || fieldType == FieldType.Unknown) {
                continue;
            }
            // A null length becomes 0 and scale is always 0; only an explicit Boolean FALSE makes
            // a field non-nullable, so null or any other value leaves it nullable.
            fields.addField(new Field(modelField.getName(), modelField.getAliasName(), fieldType,
                    modelField.getLength() == null ? 0 : modelField.getLength(), 0, !Boolean.FALSE.equals(modelField.getNullable()), modelField.getDefaultValue()));
        }
        // f_flag is added only when the model lacks it, as a non-null int of length 32 defaulting
        // to 0.
        if (fields.findField("f_flag") == null) {
            fields.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
        }
        if (srid != null) {
            // The geometry is always a polygon in the given srid, whatever feature type the model
            // declares.
            fields.addField(new Field("shape", "几何", GeometryType.Polygon, srid));
        }
        return fields;
    }

    /**
     * Minimal field set shared by each per-dataset snapshot mosaic and, with more fields added, by
     * the business snapshot mosaic.
     */
    private IFields buildSnapshotFields() {
        IFields fields = new Fields();
        fields.addField(new Field("F_DATAID", "数据标识", FieldType.String, 32));
        fields.addField(new Field("F_DATANAME", "数据名称", FieldType.String, 255));
        fields.addField(new Field("f_flag", "标志", FieldType.Int, 32, 0, false, 0));
        return fields;
    }

    /**
     * 业务快照镶嵌数据集不存在时创建
     */
    private void createBusinessSnapshot() {
        // Opens its own workspace on the business snapshot data source, separate from the one
        // createImageDataset holds open.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(imageDatasetService.getBusinessSnapshotDataSource());
        try {
            // The existence check makes the method a no-op after the first dataset is created.
            if (workspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName()) != null) {
                return;
            }
            // Adds sixteen attribute fields on top of the three snapshot fields; the business
            // snapshot rows store these values.
            IFields fields = buildSnapshotFields();
            fields.addField(new Field("F_DATASIZE", "数据大小", FieldType.Long));
            fields.addField(new Field("f_satellite", "卫星名称", FieldType.String, 50));
            fields.addField(new Field("f_sensor", "传感器", FieldType.String, 50));
            fields.addField(new Field("f_cloud", "云量", FieldType.Double));
            fields.addField(new Field("f_product_time", "影像采集时间", FieldType.DateTime));
            fields.addField(new Field("f_import_time", "入库时间", FieldType.DateTime));
            fields.addField(new Field("f_import_user", "入库人", FieldType.String, 50));
            fields.addField(new Field("f_image_dataset_id", "影像数据集标识", FieldType.String, 300));
            fields.addField(new Field("f_classification", "影像分类", FieldType.String, 255));
            fields.addField(new Field("f_time", "时相", FieldType.DateTime));
            // f_is_push is nullable and defaults to 0.
            fields.addField(new Field("f_is_push", "是否已推送", FieldType.Int, 32, 0, true, 0));
            fields.addField(new Field("f_rollviewangle", "侧摆角", FieldType.Double));
            fields.addField(new Field("f_data_from", "数据来源", FieldType.String, 500));
            fields.addField(new Field("f_receipt_time", "接收时间", FieldType.DateTime));
            fields.addField(new Field("f_resolution", "分辨率", FieldType.Double));
            fields.addField(new Field("f_image_type", "影像类型", FieldType.Int));
            // The business snapshot always uses DEFAULT_SRID, whatever srid the caller asked for
            // the dataset.
            workspace.createMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName(), DEFAULT_SRID, fields);
            log.info("已创建业务快照镶嵌数据集：" + imageDatasetService.getBusinessSnapshotDatasetName());
        } finally {
            // Closed in finally whether the mosaic was found, created or creation failed.
            workspace.close();
        }
    }
}
