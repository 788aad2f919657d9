/*
 * Imports sample-image data packages, each described by an XML metadata file, into a group of
 * target datasets. prepareImport opens the targets once: the "img" mosaic dataset, the "label" and
 * "range" feature classes, and the business table tb_sample_data. For each data item, getMetaData
 * parses the XML into a value map and also stores per-item state in fields: the footprint
 * geometry, its source coordinate system, the current and previous image paths, and the label and
 * range shapefile paths. writeMetaData then reads those fields, so it must follow getMetaData for
 * the same item. deleteMetaData removes an item's rows by F_DATAID, and importFinised runs
 * statistics and publishes services.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.util.FileReadUtil;
import com.garralin.webstore.input.plugin.model.ExecuteResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 样本影像数据集插件
 *
 */
public class ImageSampleImportPlugin extends ImageDatasetImportPluginBase {
    /**
     * Set in prepareImport from the base class's imageDataset; its subsets map, keyed "img",
     * "label" and "range", supplies the dataset names opened there and the ids used when
     * importFinised publishes services.
     */
    private ImageGeoDatasetDTO sampleDatasetDTO = null;
    /**
     * Opened once in prepareImport and shared by every item; writeMetaData adds each item's
     * current and previous rasters here.
     */
    private IMosaicDataset sampleMosaicDataset = null;
    /**
     * Receives the features of the shapefile named by SampleLabel/Path, stamped with the item's
     * F_DATAID.
     */
    private IFeatureClass lableFeatureClass = null;
    /**
     * Receives the features of the shapefile named by SampleRegion/Path, stamped with the item's
     * F_DATAID.
     */
    private IFeatureClass rangeFeatureClass = null;
    /**
     * tb_sample_data in the business snapshot workspace; gets one feature per item, built from the
     * merged business and metadata values.
     */
    protected IFeatureClass businessFeatureClass;
    //样本过程文件来源坐标系
    private ISpatialReferenceSystem srcSpatialReferenceSystem = null;
    /**
     * Per-item paths; getMetaData clears both at its start. oldImagePath stays null when the
     * metadata has no "old" ImgInfo, and writeMetaData relies on that to skip the second raster.
     */
    private String imagePath = null;
    private String oldImagePath = null;
    /**
     * Set by getMetaData on every parse that reaches them, and resolved against the metadata
     * file's location only when non-empty.
     */
    private String lablShpPath = null;
    private String rangeShpPaeth = null;

    /**
     * Runs the base preparation first and then opens img, label, range and the business table in
     * that order. Each check returns at once with success false and its own message, so the
     * targets after the first failure stay null.
     */
    @Override
    public ExecuteResult prepareImport() {
        ExecuteResult result = super.prepareImport();

        if (result.getSuccess() == false) {
            return result;
        }

        // Assumes the base class loaded an ImageGeoDatasetDTO; any other dataset type fails here
        // with a ClassCastException.
        sampleDatasetDTO = (ImageGeoDatasetDTO) imageDataset;

        //初始化样本数据库
        if (sampleDatasetDTO.getSubsets() == null) {
            result.setSuccess(false);
            result.setErrorMessage("目标子数据集不存在！");
            return result;
        }
        // A missing subset key and an open that returns null both end in the same failure message.
        DatasetDTO imgDatasetDTO = sampleDatasetDTO.getSubsets().get("img");
        if (imgDatasetDTO != null) {
            sampleMosaicDataset = targetWorkspace.openMosaicDataset(imgDatasetDTO.getName());
        }
        if (sampleMosaicDataset == null) {
            result.setSuccess(false);
            result.setErrorMessage("样本影像数据集打开失败！");
            return result;
        }
        DatasetDTO labelDatasetDTO = sampleDatasetDTO.getSubsets().get("label");
        if (labelDatasetDTO != null) {
            lableFeatureClass = targetWorkspace.openFeatureClass(labelDatasetDTO.getName());
        }
        if (lableFeatureClass == null) {
            result.setSuccess(false);
            result.setErrorMessage("样本标签数据集打开失败！");
            return result;
        }
        DatasetDTO rangeDatasetDTO = sampleDatasetDTO.getSubsets().get("range");
        if (rangeDatasetDTO != null) {
            rangeFeatureClass = targetWorkspace.openFeatureClass(rangeDatasetDTO.getName());
        }
        if (rangeFeatureClass == null) {
            result.setSuccess(false);
            result.setErrorMessage("样本范围数据集打开失败！");
            return result;
        }

        //初始化业务数据库
        businessFeatureClass = businessSnapshotWorkspace.openFeatureClass("tb_sample_data");
        if (businessFeatureClass == null) {
            result.setSuccess(false);
            result.setErrorMessage("打开业务样本数据集失败！");
            return result;
        }
        return result;
    }

    /**
     * Parses the main metadata file and fills both the returned map and the per-item fields that
     * writeMetaData reads later.
     */
    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        // Cleared first, so a parse that fails part way leaves no path from the previous item
        // behind.
        this.imagePath = null;
        this.oldImagePath = null;
        // 打开元数据文件
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String metaFile = dataUnit.getFileLocation();
        IFileset metaFileset = scanFileStorage.getFile(metaFile);
        if (metaFileset == null) {
            throw new RuntimeException(metaFile + "主数据文件不存在");
        }
        Map<String, Object> metaData = new HashMap<>();
        // Every exception thrown inside this block, including the RuntimeExceptions raised below,
        // is caught at the end and rethrown with the main file path prefixed to the message.
        try (InputStream metadataFileStream = metaFileset.openFileStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any document that contains a DOCTYPE declaration; such a
            // file fails to parse and is reported through the catch below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = null;
            builder = factory.newDocumentBuilder();
            Document document = builder.parse(metadataFileStream);
            Element root = document.getDocumentElement();
            NodeList imgInfoNodes = XmlUtil.findNodeList(root, "ImgInfos/ImgInfo");
            Element newImgInfoElement = null;
            Element oldImgInfoElement = null;
            // An ImgInfo with no type attribute, or with type "new", is taken as the current
            // image, and type "old" is taken as the previous one; any other value is ignored. When
            // several match, the last in document order wins. For example, an untyped ImgInfo
            // followed by one typed "new" selects the second.
            if (imgInfoNodes.getLength() > 0) {
                for (int i = 0; i < imgInfoNodes.getLength(); i++) {
                    Element imgInfoElement = (Element) imgInfoNodes.item(i);
                    Attr attr = imgInfoElement.getAttributeNode("type");
                    if (attr == null || "new".equals(attr.getValue())) {
                        newImgInfoElement = imgInfoElement;
                    }
                    if (attr != null && "old".equals(attr.getValue())) {
                        oldImgInfoElement = imgInfoElement;
                    }
                }
            }
            if (newImgInfoElement == null) {
                throw new RuntimeException("没有影像信息");
            }
            //数据范围解析
            Node geometryInfoNode = XmlUtil.findfirstNode(newImgInfoElement, "GeometryInfo");
            if (geometryInfoNode != null) {
                NodeList geoPointNodes = XmlUtil.findNodeList(geometryInfoNode, "ValidRange/GeoPoint");
                // At least four GeoPoints are needed to form a ring. Each point becomes an "X Y"
                // pair, and the first is appended again to close it. For example, (0,0), (1,0),
                // (1,1), (0,1) gives POLYGON((0 0,1 0,1 1,0 1,0 0)).
                if (geoPointNodes.getLength() >= 4) {
                    List<String> geoCoords = new ArrayList<>();
                    for (int i = 0; i < geoPointNodes.getLength(); i++) {
                        Element geoPointElement = (Element) geoPointNodes.item(i);
                        geoCoords.add(geoPointElement.getAttribute("X") + " " + geoPointElement.getAttribute("Y"));
                    }
                    //头尾闭合
                    geoCoords.add(geoCoords.get(0));
                    // Sets the inherited geometry field, which the check below requires and which
                    // writeMetaData projects for both the footprint and business features.
                    currentDataGeometry = GeometryFunc
                            .createGeometry(String.format("POLYGON((%s))", String.join(",", geoCoords)));
                }
                String projection = XmlUtil.findfirstNodeStringValue(geometryInfoNode, "Projection");
                // Reset before Projection is read, so an item without a projection gets a null
                // source system instead of the previous item's.
                srcSpatialReferenceSystem = null;
                if (StringUtil.isNotEmpty(projection)) {
                    srcSpatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(projection);
                }
            }
            if (currentDataGeometry == null) {
                throw new RuntimeException("元数据几何图形采集失败");
            }

            // Kept in a local as well, because it is also the lookup key when the Path element
            // does not lead to an existing file.
            String imageName = XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/ImageName");
            metaData.put("ImageName", imageName);
            metaData.put("BandNum", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/BandNum"));
            metaData.put("BandBits", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/BandBits"));
            metaData.put("SatelliteName", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/SatelliteName"));
            metaData.put("SensorType", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/SensorType"));
            metaData.put("ImageTime", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/ImageTime"));
            metaData.put("PixelSize", XmlUtil.findfirstNodeStringValue(newImgInfoElement, "BaseInfo/PixelSize"));

            Node imageSourceNode = XmlUtil.findfirstNode(newImgInfoElement, "ImageSource");
            if (imageSourceNode != null) {
                // The source is read from the element's Value attribute, not from its text.
                metaData.put("ImageSource", ((Element) imageSourceNode).getAttribute("Value"));
            }

            // This local shadows the field. A relative Path is resolved against the metadata
            // file's location, and an empty one reaches the existence check unchanged, which sends
            // it to the name lookup.
            String imagePath = XmlUtil.findfirstNodeStringValue(newImgInfoElement, "Path");
            if (StringUtil.isNotEmpty(imagePath)) {
                imagePath = FileReadUtil.convertToAbsolutePath(metaFile, imagePath);
            }
            if (!FileUtil.isFileExsit(imagePath)) {
                onImportDataLog("影像文件不存在：" + imagePath);
                // Falls back to the business snapshot table by image name; a null result stops
                // this item with an error.
                imagePath = queryImageByName(imageName);
                if (imagePath == null) {
                    throw new RuntimeException("未查找到影像：" + imageName);
                }
            }
            // Stored only after the path has been checked or looked up, so writeMetaData always
            // gets a path that exists or came from the lookup.
            this.imagePath = imagePath;
            //前一期影像信息解析
            if (oldImgInfoElement != null) {
                String oldImageName = XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/ImageName");
                metaData.put("OldImageName", oldImageName);
                metaData.put("OldBandNum", XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/BandNum"));
                metaData.put("OldBandBits", XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/BandBits"));
                metaData.put("OldSatelliteName",
                        XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/SatelliteName"));
                metaData.put("OldSensorType", XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/SensorType"));
                metaData.put("OldImageTime", XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/ImageTime"));
                metaData.put("OldPixelSize", XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "BaseInfo/PixelSize"));

                Node oldImageSourceNode = XmlUtil.findfirstNode(oldImgInfoElement, "ImageSource");
                if (oldImageSourceNode != null) {
                    metaData.put("OldImageSource", ((Element) oldImageSourceNode).getAttribute("Value"));
                }

                String oldImagePath = XmlUtil.findfirstNodeStringValue(oldImgInfoElement, "Path");
                if (StringUtil.isNotEmpty(oldImagePath)) {
                    oldImagePath = FileReadUtil.convertToAbsolutePath(metaFile, oldImagePath);
                }
                if (!FileUtil.isFileExsit(oldImagePath)) {
                    onImportDataLog("影像文件不存在：" + oldImagePath);
                    oldImagePath = queryImageByName(oldImageName);
                    if (oldImagePath == null) {
                        throw new RuntimeException("未查找到前一期影像：" + oldImageName);
                    }
                }
                this.oldImagePath = oldImagePath;
            }
            //获取样本类别信息，合并成字符串
            Node classInfoNode = XmlUtil.findfirstNode(root, "SampleLabel/ClassInfo");
            StringBuilder classIds = new StringBuilder();
            if (classInfoNode != null && classInfoNode.hasChildNodes()) {
                NodeList classNodes = classInfoNode.getChildNodes();
                for (int i = 0; i < classNodes.getLength(); i++) {
                    Node classNode = classNodes.item(i);
                    if (classNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element classElement = (Element) classNode;
                        classIds.append(classElement.getAttribute("ClassID")).append(",");
                    }
                }
            }
            metaData.put("ClassID", classIds.toString());

            // Both shapefile paths are resolved relative to the metadata file, in the same way as
            // the image paths.
            lablShpPath = XmlUtil.findfirstNodeStringValue(root, "SampleLabel/Path");
            if (StringUtil.isNotEmpty(lablShpPath)) {
                lablShpPath = FileReadUtil.convertToAbsolutePath(metaFile, lablShpPath);
            }
            rangeShpPaeth = XmlUtil.findfirstNodeStringValue(root, "SampleRegion/Path");
            if (StringUtil.isNotEmpty(rangeShpPaeth)) {
                rangeShpPaeth = FileReadUtil.convertToAbsolutePath(metaFile, rangeShpPaeth);
            }
            // Taken from the run's target parameters, so every item in the run gets the same scene
            // type and scheme.
            metaData.put("SceneType", targetParams.sampleSceneType);
            metaData.put("SampleScheme", targetParams.sampleScheme);

            return metaData;
        } catch (Exception e) {
            throw new RuntimeException(fileData.getMainPath() + "元数据文件解析失败:" + e.getMessage(), e);
        }
    }

    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        return null;
    }

    @Override
    protected void addThumb(String dataId) {

    }

    @Override
    protected Boolean processRepeatedData(Map<String, Object> metaRow) {
        return super.processRepeatedData(metaRow);
    }

    /**
     * Writes one item in a fixed order: footprint feature, current raster, optional previous
     * raster, label shapes, range shapes, then the business feature. Any failure returns false
     * with errorMsg set. Steps that already succeeded are not undone here. The method depends on
     * the fields filled by getMetaData for this same item.
     */
    @Override
    protected boolean writeMetaData(String dataId, Map<String, Object> metaRow, DmFileData fileData,
                                    RefObject<String> errorMsg) {
        this.currentDataId = dataId;
        this.currentFileData = fileData;
        boolean success = true;
        errorMsg.set("");
        // 执行矢量切割图入库
        try {
            IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
            // The footprint is projected from the metadata projection into the target feature
            // class's coordinate system before it is inserted.
            IGeometry extentGeometry = currentDataGeometry;
            if (currentDataGeometry != null) {
                extentGeometry = currentDataGeometry.projectToCopy(srcSpatialReferenceSystem,
                        targetFc.getSpatialReferenceSystem());
            }
            insertFeature(targetFc, metaRow, extentGeometry);

            //执行当期影像入库,没有影像信息。不入库
            IRasterDataset sourceRasterDataset = openRasterDataset(imagePath);
            try {
                if (sourceRasterDataset == null) {
                    errorMsg.set(errorMsg.get() + imagePath + " 打开失败！");
                    return false;
                }
                Map<String, Object> imageValues = new HashMap<>();
                imageValues.put("ImageType", "new");
                imageValues.put("ImageName", metaRow.get("ImageName"));
                imageValues.put("BandNum", metaRow.get("BandNum"));
                imageValues.put("BandBits", metaRow.get("BandBits"));
                imageValues.put("SatelliteName", metaRow.get("SatelliteName"));
                imageValues.put("SensorType", metaRow.get("SensorType"));
                imageValues.put("ImageTime", metaRow.get("ImageTime"));
                imageValues.put("PixelSize", metaRow.get("PixelSize"));
                imageValues.put("ImageSource", metaRow.get("ImageSource"));
                imageValues.put("f_flag", 0);
                imageValues.put("F_DATAID", dataId);
                // ImageType separates the current raster from the previous one, and F_DATAID ties
                // both to the item so deleteMetaData can remove them.
                insertRaster(sampleMosaicDataset, sourceRasterDataset, imageValues, null, null);
            } catch (Exception e) {
                log.error(imagePath + " 当期影像写入失败", e);
                errorMsg.set(errorMsg.get() + imagePath + " 当期影像写入失败！");
                return false;
            } finally {
                if (sourceRasterDataset != null) {
                    sourceRasterDataset.closeRaster();
                }
            }
            // Runs only when getMetaData found an "old" ImgInfo and resolved its path.
            if (StringUtil.isNotEmpty(oldImagePath)) {
                IRasterDataset oldRasterDataset = openRasterDataset(oldImagePath);
                try {
                    if (oldRasterDataset == null) {
                        errorMsg.set(errorMsg.get() + oldImagePath + " 打开失败！");
                        return false;
                    }
                    Map<String, Object> imageValues = new HashMap<>();
                    imageValues.put("ImageType", "old");
                    imageValues.put("ImageName", metaRow.get("OldImageName"));
                    imageValues.put("BandNum", metaRow.get("OldBandNum"));
                    imageValues.put("BandBits", metaRow.get("OldBandBits"));
                    imageValues.put("SatelliteName", metaRow.get("OldSatelliteName"));
                    imageValues.put("SensorType", metaRow.get("OldSensorType"));
                    imageValues.put("ImageTime", metaRow.get("OldImageTime"));
                    imageValues.put("PixelSize", metaRow.get("OldPixelSize"));
                    imageValues.put("ImageSource", metaRow.get("OldImageSource"));
                    imageValues.put("f_flag", 0);
                    imageValues.put("F_DATAID", dataId);
                    insertRaster(sampleMosaicDataset, oldRasterDataset, imageValues, null, null);
                } catch (Exception e) {
                    log.error(oldImagePath + " 上一期影像写入失败", e);
                    errorMsg.set(errorMsg.get() + oldImagePath + " 上一期影像写入失败！");
                    return false;
                } finally {
                    if (oldRasterDataset != null) {
                        oldRasterDataset.closeRaster();
                    }
                }
            }
            //执行样本标签入库
            Map<String, Object> defaultValues = new HashMap<>();
            defaultValues.put("F_DATAID", dataId);
            defaultValues.put("f_flag", 0);
            TransferResult labelResult = inputFeatureClass(lablShpPath, lableFeatureClass, defaultValues);
            if (labelResult.isSuccess() == false) {
                // Replaces the message rather than appending to it, unlike the raster failures
                // above.
                errorMsg.set("样本标签入库失败!" + labelResult.getErrorMessage());
                return false;
            }
            //执行样本范围入库
            TransferResult rangeResult = inputFeatureClass(rangeShpPaeth, rangeFeatureClass, defaultValues);
            if (rangeResult.isSuccess() == false) {
                errorMsg.set("样本范围入库失败!" + rangeResult.getErrorMessage());
                return false;
            }
        } catch (Exception e) {
            log.error("元数据插入失败", e);
            errorMsg.set(e.getMessage());
            // Leaving success false skips the business insert below.
            success = false;
        }

        // 写入业务样本数据
        if (success) {
            try {
                Map<String, Object> businessValues = getBusinessValues(metaRow);
                IGeometry businessGeometry = currentDataGeometry.projectToCopy(srcSpatialReferenceSystem,
                        businessFeatureClass.getSpatialReferenceSystem());
                insertFeature(businessFeatureClass, businessValues, businessGeometry);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorMsg.set(errorMsg.get() + "样本数据入库失败！" + e.getMessage());
                onImportDataLog("样本数据入库失败！" + e.getMessage());
                return false;
            }
        }
        return success;
    }

    /**
     * Starts from the base class's business values and adds each metadata entry only when its key
     * is absent, so base values win. For example, if the base has ImageName "A" and the metadata
     * has "B", "A" is kept, while BandNum is copied over.
     */
    @Override
    protected Map<String, Object> getBusinessValues(Map<String, Object> meta) {
        Map<String, Object> values = super.getBusinessValues(meta);
        //向业务类型数据添加字段
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            if (!values.containsKey(entry.getKey())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }

    /**
     * After the base deletion, it deletes this item's rows from the mosaic catalog, the label and
     * range classes in the target workspace, and then tb_sample_data in the business workspace.
     * All four statements share one try, so the first failure skips the rest and is only logged.
     * The dataset fields must already have been opened by prepareImport.
     */
    @Override
    protected void deleteMetaData(String dataId) {
        super.deleteMetaData(dataId);

        //需要删除几何表和样本表
        try {
            String sql = String.format("delete from %s where %s = '%s'", sampleMosaicDataset.getCatalog().getFullName(),
                    "F_DATAID", dataId);
            targetWorkspace.excuteSql(sql);

            sql = String.format("delete from %s where %s = '%s'", lableFeatureClass.getFullName(),
                    "F_DATAID", dataId);
            targetWorkspace.excuteSql(sql);

            sql = String.format("delete from %s where %s = '%s'", rangeFeatureClass.getFullName(),
                    "F_DATAID", dataId);
            targetWorkspace.excuteSql(sql);

            sql = String.format("delete from %s where %s = '%s'", "tb_sample_data", "F_DATAID", dataId);
            businessSnapshotWorkspace.excuteSql(sql);
        } catch (Exception e) {
            log.error("删除影像关联数据异常", e);
            onImportDataLog("删除影像关联数据异常！" + e.getMessage());
        }
    }

    /**
     * Statistics and publishing have separate try blocks, so a failure in one does not stop the
     * other. Services are published only when autoCreateIndex is TRUE, and a null value counts as
     * false.
     */
    @Override
    public void importFinised() {
        if (null == targetWorkspace) {
            return;
        }
        if (dataPackage != null) {
            dataPackage.getArchiveEnvironment().dispose();
        }
        try {
            //统计入库记录
            dataSourceStatisticService.datasetStatistic(imageDataset.getId());

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        try {
            //更新范围并发布服务
            if (targetGeoDataset != null) {
                IFeatureClass targetFc = (IFeatureClass) targetGeoDataset;
                targetFc.updateExtent();
                if (Boolean.TRUE.equals(sourceParams.getAutoCreateIndex())) {
                    publishVectorService(imageDataset.getGeoDatasetId(), imageDataset.getName(), targetFc);
                    if (lableFeatureClass != null) {
                        // Looks up the same subset keys that prepareImport opened, to get the id
                        // and name for each published service.
                        DatasetDTO geoDataset = sampleDatasetDTO.getSubsets().get("label");
                        publishVectorService(geoDataset.getId(), geoDataset.getName(), lableFeatureClass);
                    }
                    if (rangeFeatureClass != null) {
                        DatasetDTO geoDataset = sampleDatasetDTO.getSubsets().get("range");
                        publishVectorService(geoDataset.getId(), geoDataset.getName(), rangeFeatureClass);
                    }
                    if(sampleMosaicDataset!=null){
                        DatasetDTO geoDataset = sampleDatasetDTO.getSubsets().get("img");
                        publishMosaicService(geoDataset.getId(), geoDataset.getName(), false,null);
                    }
                }
            }
        } catch (Exception e) {
            log.error("入库后操作异常", e);
            onImportUnitLog(e.getMessage());
        }

    }

    /**
     * Opens the source file as a file-layer workspace and the feature class named by the file name
     * without its extension, so "labels/a.shp" opens "a". It copies all features into the target
     * with the default values and never throws: any exception becomes a failed TransferResult that
     * carries the message.
     */
    protected TransferResult inputFeatureClass(String sourceFile, IFeatureClass targetFeatureClass,
                                               Map<String, Object> defaultValues) {
        IFeatureWorkspace srcWorkspace = null;
        Date startTime = new Date();
        try {
            // 打开源数据
            srcWorkspace = fileStorageService.openFileLayerWorkspace(sourceFile);

            IFeatureClass srcFeatureClass = srcWorkspace
                    .openFeatureClass(FileUtil.getFileNameWithoutExtension(sourceFile));

            if (srcFeatureClass == null) {
                TransferResult result = new TransferResult();
                result.setSuccess(false);
                result.setErrorMessage(sourceFile + "打开失败");
                return result;
            }
            VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
            vectorDataTransfer.setDefaultValues(defaultValues);
            RefObject<String> errorMsg = new RefObject<>();
            // Each transfer error is logged, written to the import log and remembered, so the last
            // one can fill an empty result message.
            vectorDataTransfer.setErrorCallback(msg -> {
                log.error(msg);
                onImportDataLog(msg);
                errorMsg.set(msg);
            });
            // Lets the copy stop when the import is cancelled.
            vectorDataTransfer.setCancelCallback(() -> super.isStopped());
            TransferResult result = vectorDataTransfer.copyFeature(srcFeatureClass, targetFeatureClass, null);
            // The captured callback message is used only when the transfer result has no message
            // of its own.
            if (StringUtil.isNotEmpty(errorMsg.get()) && StringUtil.isEmptyOrWhiteSpace(result.getErrorMessage())) {
                result.setErrorMessage(errorMsg.get());
            }

            Date endTime = new Date();
            String text = DateTimeUtil.getTimeIntervalStr(startTime, endTime);
            // Writes a per-file summary to the import log with total, success and failure counts
            // and the elapsed time.
            onImportDataLog(String.format("%s入库[%s]%s：共%s个，成功%s个，失败%s个。总耗时:%s", sourceFile,
                    targetFeatureClass.getName(), result.isSuccess() ? "成功" : "失败", result.getTotalCount(),
                    result.getSuccessCount(), result.getFailCount(), text));
            return result;
        } catch (Exception e) {
            log.error(sourceFile + "入库失败", e);
            TransferResult result = new TransferResult();
            result.setSuccess(false);
            result.setErrorMessage(sourceFile + "入库失败：" + e.getMessage());
            return result;
        }
    }

    /**
     * Returns the urihash of the business snapshot row whose F_DATANAME matches and whose
     * f_image_type is the processed-image value. It returns null for no row, an empty value or any
     * query error, and errors are logged instead of thrown.
     */
    private String queryImageByName(String imageName) {
        try {
            // 影像名来自元数据文件，转义单引号
            String escapedName = imageName == null ? null : imageName.replace("'", "''");
            // 查询影像
            String sql = String.format("select %s from %s where %s='%s' and %s=%d", "urihash", businessSnapshotDataset.getCatalog().getName(),
                    "F_DATANAME", escapedName, "f_image_type", ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
            // 执行查询
            Object path = businessSnapshotWorkspace.queryScalar(sql);
            if (path == null || path.toString().isEmpty()) {
                return null;
            }
            return path.toString();
        } catch (Exception e) {
            log.error(imageName + "查询影像失败", e);
            onImportDataLog(imageName + "查询影像失败：" + e.getMessage());
            return null;
        }
    }
}
